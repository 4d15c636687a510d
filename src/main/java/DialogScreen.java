/*
 * A text-entry screen driven by a phone keypad with multi-tap cycling. The constructor fills the
 * shared key-code table once and sizes a prompt panel from the main scene's sprite 1. Each tick,
 * update counts the multi-tap window down, then turns a new key press into a delete, a submit, the
 * end of a cycle, or a typed or replaced character. paint draws the background art, panel, text
 * with a blinking cursor and soft keys. update returns true when the screen should close, and
 * finished tells a submit apart from a cancel.
 */
import javax.microedition.lcdui.Graphics;

public final class DialogScreen {

    /**
     * Characters for each key in cycling order. Index i pairs with keyCodes[i], so both tables
     * must keep the same 12-slot order.
     */
    private static final String[] KEY_CHARS = new String[]{".1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", " 0", "*@", "#_-"};

    private static int[] keyCodes = null;

    public String text;

    /**
     * Milliseconds left in the multi-tap window. While it is positive, pressing the same key again
     * replaces the last character instead of appending one.
     */
    private int keyDelay;

    private int maxLength;

    /**
     * Index into KEY_CHARS of the most recently typed key, compared by replaceLastKey.
     */
    private int lastKey;

    private BitmapFont font;

    /**
     * Running total of update deltas, used only for the cursor blink.
     */
    private int elapsedMs;

    public boolean finished;

    /**
     * 0 allows any character on the key, 1 allows only A to Z and 2 allows only digits. The
     * constructor sets 0.
     */
    private int inputMode;

    private int centerX = GameCore.getScreenWidth() / 2;

    private int centerY = Device.getScreenHeight() / 2;

    private int cursorFlags = Graphics.HCENTER;

    public TextScroller panel = new TextScroller();

    /**
     * Both soft keys are recomputed on every paint. The left one is -1 while the text is empty.
     */
    public int softKeyLeft;

    public int softKeyRight;

    public DialogScreen(String text, BitmapFont font, int maxLength) {
        this.font = font;
        this.maxLength = maxLength;
        this.text = text;
        finished = false;
        inputMode = 0;
        initKeyCodes();
        layoutPanel();
    }

    private void layoutPanel() {

        LevelManager manager = GameCore.getInstance().mainScene;

        // --- attach the panel to the level's font provider ---
        panel.font = manager.game;

        // --- align the panel box with the focus sprite bounds ---
        Cutscene focus;
        // Without sprite 1 the panel keeps its default position and size.
        if ((focus = manager.getSprite(1)) != null) {
            panel.posX = focus.left + manager.focusSprite.marginLeft;
            panel.posY = focus.top + manager.focusSprite.paddingTop;
            panel.boxWidth = focus.maxWidth - focus.marginLeft - focus.marginRight;
            panel.boxHeight = focus.maxHeight - focus.paddingTop - focus.paddingBottom;
            panel.align = Graphics.HCENTER | Graphics.VCENTER;
        }

        // --- load and prepare the dialog text ---
        panel.setText(manager.game.getLine(42));

        // --- vertically position the input line ---
        centerY = panel.posY + panel.boxHeight / 2 + panel.textHeight / 2 - manager.game.glyphs.lineHeight;
    }

    /**
     * Returns true only to close the screen: on a submit, with finished true, or on a delete with
     * empty text, with finished false. Most paths end with Device.clearKeys. The delete branch and
     * a zero key code return before reaching it.
     */
    public final boolean update(int delta) {
        elapsedMs += delta;
        // The window counts down by the frame time and stops at 0. For example, it is 500 right
        // after a tap and 0 after 500 ms of updates.
        keyDelay -= delta;

        if (keyDelay < 0) {
            keyDelay = 0;
        }

        if (!Device.isNewPress()) {
            return false;
        }

        // --- backspace removes the last character ---
        if (Device.getKeys() == 128 || Device.getKeys() == 256) {
            if (!deleteLastChar()) {
                finished = false;
                return true;
            }
            return false;

            // --- key 64 submits a non-empty text ---
        } else if (Device.getKeys() == 64 && text.length() > 0) {
            Device.clearKeys();
            finished = true;
            BitmapFont.phase = 0;
            return true;

            // --- key 8 ends the current multi-tap cycle ---
        } else if (Device.getKeys() == 8 && Device.getLastKeyCode() != Device.getMappedKeyCode(11)) {
            keyDelay = 0;

            // --- other keys type a character ---
        } else {
            if (Device.getLastKeyCode() == 0) {
                return false;
            }

            int index;
            // Key codes not in the table are ignored. A press inside the window goes to
            // replaceLastKey, otherwise a new character is appended.
            if ((index = indexOfKeyCode(Device.getLastKeyCode())) >= 0) {
                if (keyDelay > 0) {
                    replaceLastKey(index);
                } else {
                    appendKey(index);
                }
            }
        }

        Device.clearKeys();

        return false;
    }

    public final void paint(Graphics g) {

        // --- draw the dialog frame and background art ---
        GameCore.menuSheet.drawGlyph(g, 0, 0, 0, 0, 0);

        // --- draw the attached chip icons in the corners ---
        if (GameCore.firstIdleState != -1) {
            GameCore.menuSheet.drawGlyph(g, 4, GameCore.firstIdleFrame, 0, 0, 0);
        }

        if (GameCore.secondIdleState != -1) {
            GameCore.menuSheet.drawGlyph(g, 5, GameCore.secondIdleFrame, 0, 0, 0);
        }

        // --- draw the level's focus sprite ---
        GameCore.getInstance().mainScene.focusSprite.paint(g);

        // --- update and draw the text panel ---
        panel.stop();
        panel.paint(g);

        // --- blink the cursor every 500ms ---
        if ((elapsedMs / 500 & 1) == 0) {
            int cursorOffset;
            // The string with the cursor is shifted by half the underscore's width under HCENTER,
            // so the typed characters do not move when the cursor appears.
            if ((cursorFlags & Graphics.HCENTER) != 0) {
                cursorOffset = font.charWidth('_') >> 1;
            } else if ((cursorFlags & Graphics.RIGHT) != 0) {
                cursorOffset = font.charWidth('_');
            } else {
                cursorOffset = 0;
            }

            font.drawText(g, text + '_', centerX + cursorOffset, centerY, cursorFlags);
        } else {
            font.drawText(g, text, centerX, centerY, cursorFlags);
        }

        // --- configure the soft key indices ---
        if (text.length() > 0) {
            softKeyLeft = 4;
            softKeyRight = 2;
        } else {
            softKeyLeft = -1;
            softKeyRight = 2;
        }

        GameCore.drawNavArrows(g, softKeyLeft, softKeyRight);
    }

    public final void setText(String text) {
        if (text != null) {
            this.text = text;
        }
    }

    /**
     * Runs its body only while keyCodes is null. Slots 0 to 9 take mapped codes 6 to 15, and slots
     * 10 and 11 take 19 and 18, matching KEY_CHARS.
     */
    private static void initKeyCodes() {
        if (keyCodes != null) {
            return;
        }

        keyCodes = new int[12];
        keyCodes[0] = Device.getMappedKeyCode(6);
        keyCodes[1] = Device.getMappedKeyCode(7);
        keyCodes[2] = Device.getMappedKeyCode(8);
        keyCodes[3] = Device.getMappedKeyCode(9);
        keyCodes[4] = Device.getMappedKeyCode(10);
        keyCodes[5] = Device.getMappedKeyCode(11);
        keyCodes[6] = Device.getMappedKeyCode(12);
        keyCodes[7] = Device.getMappedKeyCode(13);
        keyCodes[8] = Device.getMappedKeyCode(14);
        keyCodes[9] = Device.getMappedKeyCode(15);
        keyCodes[10] = Device.getMappedKeyCode(19);
        keyCodes[11] = Device.getMappedKeyCode(18);

    }

    private boolean deleteLastChar() {
        if (text.length() > 0) {
            text = text.substring(0, text.length() - 1);
            keyDelay = 0;
            return true;
        }

        return false;
    }

    /**
     * Does nothing once the text reaches maxLength. Modes 0 and 1 open a 500 ms window for
     * cycling. Mode 2 opens none, so each tap appends another digit. lastKey is recorded even when
     * no character is produced.
     */
    private void appendKey(int key) {

        if (text.length() < maxLength) {
            char ch = '\0';

            // --- pick a character based on the active input mode ---
            switch (inputMode) {
                case 0: // any character
                    ch = KEY_CHARS[key].charAt(0);
                    keyDelay = 500;
                    break;

                case 1: // letters only
                    ch = nextLetter(key, KEY_CHARS[key].charAt(0));
                    keyDelay = 500;
                    break;

                case 2: // digits only
                    ch = nextDigit(key, KEY_CHARS[key].charAt(0));
                    keyDelay = 0;
                    break;
            }

            if (ch != '\0') {
                text += ch;
            }

            lastKey = key;
        }
    }

    /**
     * A different key starts a new character. The same key swaps the last character for the next
     * one in that key's set, so 'A' on key 1 becomes 'B'.
     */
    private void replaceLastKey(int key) {
        if (key != lastKey) {
            appendKey(key);
            return;
        }

        char ch = '\0';

        switch (inputMode) {
            case 0:
                ch = nextChar(key, text.charAt(text.length() - 1));
                keyDelay = 500;
                break;

            case 1:
                ch = nextLetter(key, text.charAt(text.length() - 1));
                keyDelay = 500;
                break;

            case 2:
                ch = nextDigit(key, text.charAt(text.length() - 1));
                keyDelay = 0;
                break;
        }

        if (ch != '\0') {
            text = text.substring(0, text.length() - 1) + ch;
        }

        lastKey = key;
    }

    /**
     * A character missing from the key gives indexOf -1, so the cycle restarts at the key's first
     * character. For example, '2' on "ABC2" wraps to 'A'.
     */
    private static char nextChar(int keyIndex, char current) {
        int index = KEY_CHARS[keyIndex].indexOf(current);

        // --- cycle through the key's character set, wrapping around to the start ---
        index++;
        if (index >= KEY_CHARS[keyIndex].length()) {
            index = 0;
        }

        return KEY_CHARS[keyIndex].charAt(index);
    }

    /**
     * When current is on the key, this steps until an uppercase letter or back to current, so a
     * key with no letters returns current unchanged. For example, '2' on "ABC2" gives 'A'.
     */
    private static char nextLetter(int keyIndex, char current) {
        char start = current;
        char ch = current;
        do {
            ch = nextChar(keyIndex, ch);
        } while (start != ch && (ch < 'A' || ch > 'Z'));

        return ch;
    }

    /**
     * Returns the first digit after current in cycle order. When current is on a key with no
     * digit, it returns '\0', which callers treat as no change. For example, 'A' on "ABC2" gives
     * '2'.
     */
    private static char nextDigit(int keyIndex, char current) {
        char start = current;
        char ch = current;
        do {
            ch = nextChar(keyIndex, ch);
            if (ch >= '0' && ch <= '9') {
                return ch;
            }
        } while (start != ch);

        return '\0';
    }

    /**
     * Linear search of the 12 slots, returning -1 for a code that is not mapped.
     */
    private static int indexOfKeyCode(int keyCode) {
        for (int i = 0; i < keyCodes.length; i++) {
            if (keyCode == keyCodes[i]) {
                return i;
            }
        }

        return -1;
    }
}
