/*
 * Builds a menu description in memory and writes two binary resources, m.smi and m.sts, into the
 * directory given as the first argument. script() fills LAYERS with layers of groups, and each
 * group holds, per action slot, a list of commands: an opcode followed by its operands. main then
 * runs script() and writes the layers byte by byte, checking each command's length against
 * OPERANDS. It then writes the charset and every language's text lines, rejecting any character
 * the font sheet lacks. Both files are assembled in memory and saved by write.
 */
import java.io.*;
import java.util.*;

/**
 * Writes the menu script (m.smi, read by LevelManager.load) and the texts (m.sts, read by
 * BitmapFont) from the readable script and texts below.
 * Usage (from the repo root): java tools/MakeMenu.java src/main/resources
 * The file is kept ASCII-only; Polish letters are unicode escapes.
 */
public class MakeMenu {
    /** Must match the font sheet: row i of f.sai is CHARSET.charAt(i) (see MakeArt.java). */
    static final String CHARSET = "0123456789+ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz.,:;!?'\"-()/%*#@_<>="
            + "\u0104\u0106\u0118\u0141\u0143\u00D3\u015A\u0179\u017B\u0105\u0107\u0119\u0142\u0144\u00F3\u015B\u017A\u017C";

    // Action slots: the key that runs them (GameCore.handleKeyInput); ENTER runs on showing a layer
    // (base group) or on selecting a group.
    static final int LSOFT = 0, BACK = 1, LEFT = 2, RIGHT = 3, UP = 4, DOWN = 5, FIRE = 6, ENTER = 7;

    // Opcodes (GameCore.executeCommand) and their operand counts.
    static final int GO = 0, NEXT = 5, PREV = 6, LIST_LANGUAGES = 8, LANGUAGE = 9, NEW_GAME = 10,
            CONTINUE = 11, RESUME = 12, VOLUME_UP = 14, VOLUME_DOWN = 15, VIBRATION = 16, TEXT_BOX = 17,
            SCROLL_UP = 18, SCROLL_DOWN = 19, STATE = 20, SAVE = 22, SOUND_ANSWER = 24, STOP = 25, QUIT = 26,
            BACKDROP = 27, BOX = 28, FOCUS = 29, BOX_ROLES = 30, EPISODE = 31, SLIDE = 32, SCORE_TEXT = 33,
            SEND = 34, NAME_DIALOG = 35, TRANSITION = 36, SEND_LABEL = 38, MUSIC = 39, RESET_SCORES = 40,
            EFFECTS_UP = 41, EFFECTS_DOWN = 42, PHOTO = 43;
    /**
     * Indexed by opcode, so it has an entry for every opcode up to the highest one (43) and a few
     * beyond. main checks each command's length against it: BACKDROP (27) takes 32 operands and
     * BOX (28) takes 38, which is exactly what the box() array supplies after its opcode.
     */
    static final int[] OPERANDS = {1, 3, 0, 0, 1, 0, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 1, 0, 0, 0,
            1, 0, 0, 32, 38, 1, 3, 1, 1, 1, 0, 0, 1, 2, 0, 0, 0, 0, 0, 0, 0, 0};

    // Group flags (Command.setFlags) and the soft-key label rows of the s sheet.
    static final int TEXT_TABLE = 1, SHOWN_BY_FLAG = 2;
    static final int OK = 0, YES = 1, BACK_LABEL = 2, NO = 3, SELECT = 6, QUIT_LABEL = 7, NONE = -1;

    /**
     * One selectable entry of a layer. label and flags are written for every group, while flag is
     * written only when flags has SHOWN_BY_FLAG. slots has one command list per action constant,
     * LSOFT (0) through ENTER (7).
     */
    static class Group {
        int label, flags, flag;
        List<int[]>[] slots = new List[8];

        Group(int label, int flags, int flag) {
            this.label = label;
            this.flags = flags;
            this.flag = flag;
            for (int i = 0; i < 8; i++) slots[i] = new ArrayList<>();
        }

        /**
         * Appends a command to one slot and returns this so calls can be chained. Commands in a
         * slot keep the order they are added.
         */
        Group on(int slot, int... command) {
            slots[slot].add(command);
            return this;
        }

        /**
         * Adds the same command array to each listed slot, for example to both LSOFT and FIRE when
         * given ACCEPT. The array is shared between those slots, not copied.
         */
        Group on(int[] slots, int... command) {
            for (int slot : slots) on(slot, command);
            return this;
        }
    }

    /**
     * A screen with its left and right soft-key label rows; NONE is -1. Group 0 is always the base
     * group, created in the constructor with label 0 and flags 0, and items follow it in the order
     * they are added.
     */
    static class Layer {
        int left, right;
        List<Group> groups = new ArrayList<>();

        Layer(int left, int right) {
            this.left = left;
            this.right = right;
            groups.add(new Group(0, 0, 0));
        }

        /**
         * Holds the commands shared by the whole layer. Callers may later overwrite its label and
         * flags, as layer 13 does.
         */
        Group base() {
            return groups.get(0);
        }

        Group item(int label, int flags, int flag) {
            Group g = new Group(label, flags, flag);
            groups.add(g);
            return g;
        }
    }

    /**
     * Index is the layer number used by TRANSITION and GO. main writes every entry, so any slot
     * script() leaves null is filled at the end of script().
     */
    static final Layer[] LAYERS = new Layer[25];
    /**
     * ACCEPT pairs the left soft key with fire. ANY covers every slot except ENTER, so a catch-all
     * still does not fire when the layer is shown.
     */
    static final int[] ACCEPT = {LSOFT, FIRE}, ANY = {LSOFT, BACK, LEFT, RIGHT, UP, DOWN, FIRE};

    /**
     * Creates a layer and stores it at the index in one step. A second call for the same index
     * replaces the first layer.
     */
    static Layer layer(int index, int left, int right) {
        return LAYERS[index] = new Layer(left, right);
    }

    /** A carousel: left and right slide the label out and the previous or next one in. */
    static Layer carousel(int index, int back) {
        // Left is always SELECT. Right is BACK_LABEL only if a back target is given, and a
        // negative back leaves both the label and the BACK command out.
        Layer l = layer(index, SELECT, back < 0 ? NONE : BACK_LABEL);
        l.base().on(RIGHT, SLIDE, 1).on(LEFT, SLIDE, 0);
        if (back >= 0) l.base().on(BACK, TRANSITION, back);
        return l;
    }

    /** A text box of font line (or text table entry) text that opens with the transition. */
    static Layer textBox(int index, int left, int right, int text, boolean fromTable) {
        Layer l = layer(index, left, right);
        // fromTable is passed as operand 1 or 0. UP and DOWN scroll the box.
        l.base().on(ENTER, TEXT_BOX, text, fromTable ? 1 : 0).on(UP, SCROLL_UP).on(DOWN, SCROLL_DOWN);
        return l;
    }

    /**
     * Fills LAYERS and must run before main serialises them. The indices used here are the same
     * numbers the TRANSITION and GO operands point to.
     */
    static void script() {
        // 0: start-up: loading screen, the two boxes, which box shows when.
        layer(0, NONE, NONE).base()
                .on(ENTER, BACKDROP, 0, 0, 40, 0, 60, 120, 255, 255, 255, 0, 160, 255, 180, 255, 255, 0, 0, 0,
                        50, 15, 50, 45, 15, 80, 70, 10, 20, 20, 40, 255, 255, 255)
                .on(ENTER, box(0, 0, 20, 90, 8, 160, 1, 0, 0, 0, 0, 0, 0, 6, 0, 0))
                .on(ENTER, box(10, 10, 16, 36, 10, 160, 4, 30, 60, 130, 5, 15, 45, -1, 1, -1))
                .on(ENTER, FOCUS, 0).on(ENTER, BOX_ROLES, 0, 1, 0);
        // 1: main menu.
        Layer main = carousel(1, -1);
        // Overrides the right label carousel set to NONE, since BACK here leads to the quit layer
        // 11 instead.
        main.right = QUIT_LABEL;
        main.base().on(BACK, TRANSITION, 11);
        // Item labels here line up with TEXTS lines, for example 0 is "Play" and 6 is "Quit". Each
        // item leads to its own layer.
        main.item(0, 0, 0).on(ACCEPT, TRANSITION, 2);
        main.item(1, 0, 0).on(ACCEPT, TRANSITION, 4);
        main.item(2, 0, 0).on(ACCEPT, TRANSITION, 3);
        main.item(3, 0, 0).on(ACCEPT, TRANSITION, 5);
        main.item(4, 0, 0).on(ACCEPT, TRANSITION, 7);
        // Shown by flag 5. It runs PHOTO instead of changing layer.
        main.item(5, SHOWN_BY_FLAG, 5).on(ACCEPT, PHOTO);
        main.item(6, 0, 0).on(ACCEPT, TRANSITION, 11);
        // 2: episode choice; 12 and 20: continue or start anew; 22, 23: locked.
        Layer episodes = carousel(2, 1);
        // Labels 26 to 28 are the three "Episode" lines, and EPISODE gets 0, 1 or 2.
        for (int i = 0; i < 3; i++) episodes.item(26 + i, 0, 0).on(ACCEPT, EPISODE, i);
        for (int index : new int[] {12, 20}) {
            Layer l = carousel(index, 2);
            l.item(18, 0, 0).on(ACCEPT, CONTINUE);
            l.item(19, 0, 0).on(ACCEPT, NEW_GAME);
        }
        // Any key but ENTER returns to the episode carousel. Text 30 is the "locked" message.
        for (int index : new int[] {22, 23}) textBox(index, NONE, BACK_LABEL, 30, false).base().on(ANY, TRANSITION, 2);
        // 3: choice of score table (0 diamonds, 1 records); 13: the table; 19: confirm sending;
        // 16: sending; 15: sent; 17: failed.
        Layer tables = carousel(3, 1);
        tables.item(23, 0, 0).on(ACCEPT, SCORE_TEXT, 0).on(ACCEPT, TRANSITION, 13);
        tables.item(29, 0, 0).on(ACCEPT, SCORE_TEXT, 1).on(ACCEPT, TRANSITION, 13);
        // Leaves the left soft key unlabelled, yet LSOFT still goes to 19.
        Layer table = layer(13, NONE, BACK_LABEL);
        // The Layer constructor makes the base group with label 0 and flags 0, so they are set
        // afterwards.
        table.base().label = 32;
        table.base().flags = TEXT_TABLE;
        // The label first: the text box's opening drops the commands after it.
        table.base().on(ENTER, SEND_LABEL).on(ENTER, TEXT_BOX, 32, 1).on(UP, SCROLL_UP).on(DOWN, SCROLL_DOWN)
                .on(LSOFT, GO, 19).on(BACK, TRANSITION, 3);
        // YES sends the name dialog, and BACK returns to the table.
        textBox(19, YES, NO, 31, false).base().on(ACCEPT, NAME_DIALOG).on(BACK, TRANSITION, 13);
        textBox(16, NONE, NONE, 38, false);
        textBox(15, OK, NONE, 39, false).base().on(ACCEPT, TRANSITION, 13).on(BACK, TRANSITION, 13);
        textBox(17, OK, NONE, 40, false).base().on(ACCEPT, TRANSITION, 13).on(BACK, TRANSITION, 13);
        // 4: options; 9: language; 10: reset scores.
        Layer options = carousel(4, 1);
        options.base().on(BACK, SAVE);
        // Both commands run on accept, in this order: MUSIC, then STATE 3.
        options.item(13, TEXT_TABLE, 0).on(ACCEPT, MUSIC).on(ACCEPT, STATE, 3);
        // FIRE and UP both raise the volume, and only DOWN lowers it. Items 146 and 148 bind FIRE
        // alone, not ACCEPT.
        options.item(11, TEXT_TABLE, 0).on(FIRE, VOLUME_UP).on(UP, VOLUME_UP).on(DOWN, VOLUME_DOWN);
        options.item(12, TEXT_TABLE | SHOWN_BY_FLAG, 1).on(ACCEPT, VIBRATION);
        options.item(14, TEXT_TABLE, 0).on(FIRE, EFFECTS_UP).on(UP, EFFECTS_UP).on(DOWN, EFFECTS_DOWN);
        options.item(7, SHOWN_BY_FLAG, 2).on(ACCEPT, TRANSITION, 9);
        options.item(8, 0, 0).on(ACCEPT, TRANSITION, 10);
        // Operand 4 here, while the first-run list on layer 6 passes -1.
        carousel(9, 4).base().on(ENTER, LIST_LANGUAGES, 4);
        textBox(10, YES, NO, 43, false).base().on(ACCEPT, RESET_SCORES).on(ACCEPT, TRANSITION, 4).on(BACK, TRANSITION, 4);
        // 5: help; 7: about; 11: quit.
        textBox(5, NONE, BACK_LABEL, 55, false).base().on(new int[] {LSOFT, BACK, FIRE}, TRANSITION, 1);
        textBox(7, NONE, BACK_LABEL, 10, true).base().on(new int[] {LSOFT, BACK, FIRE}, TRANSITION, 1);
        // STOP runs before QUIT.
        textBox(11, YES, NO, 22, false).base().on(ACCEPT, STOP).on(ACCEPT, QUIT).on(BACK, TRANSITION, 1);
        // 6: first-run language list, then back to loading; 8: "sound on?".
        carousel(6, -1).base().on(ENTER, LIST_LANGUAGES, -1);
        // Each answer is recorded before SAVE: 1 on accept, 0 on back.
        textBox(8, YES, NO, 13, false).base().on(ACCEPT, SOUND_ANSWER, 1).on(ACCEPT, SAVE)
                .on(BACK, SOUND_ANSWER, 0).on(BACK, SAVE);
        // 24: a level paused by the phone; any key goes on playing.
        layer(24, NONE, NONE).item(41, 0, 0);
        // GO 1 is queued before RESUME in the same slot.
        LAYERS[24].base().on(ANY, GO, 1).on(ANY, RESUME);
        // Leaves no null entry, so the serialising loop in main can write all 25. Indices 14, 18
        // and 21 get empty layers this way.
        for (int i = 0; i < LAYERS.length; i++) if (LAYERS[i] == null) layer(i, NONE, NONE);
    }

    /**
     * A box (Cutscene.configure): insets in pixels, margins, label band width, kind, colours, tile,
     * whether it shrinks to its text, row height mode; centred, authored for the 320 layout.
     */
    static int[] box(int left, int right, int top, int bottom, int margin, int band, int kind, int r, int g, int b,
                     int r2, int g2, int b2, int tile, int shrink, int rowHeight) {
        // Places the named values at fixed positions and pads the rest with zeros, giving the 38
        // operands OPERANDS requires for BOX. The final operand is always 320.
        return new int[] {BOX, left, 0, right, 0, top, 0, bottom, 0, margin, margin, margin, margin, 0, 0, 0,
                band, 0, 0, kind, r, g, b, r2, g2, b2, 0, 0, tile, shrink, 0, rowHeight, 0, 0, 0, 0, 0, 0, 320};
    }

    /**
     * Order must match the rows of TEXTS, since main pairs LANGUAGES[i] with TEXTS[i].
     */
    static final String[] LANGUAGES = {"English", "Polski"};

    /**
     * Every row must have the same line count, and main stops otherwise. Only characters from
     * CHARSET, plus space and newline, are allowed.
     */
    static final String[][] TEXTS = {{
            "Play", "Options", "High scores", "Help", "About", "Extras", "Quit", "Language", "Reset scores",
            "Effects", "Vibration", "off", "on", "Enable sound?", "max", "Yes", "No",
            "DIAMENTY\nversion /v\n\nDeveloper:\n/a\n\nPublisher:\n/b",
            "Continue", "New game", "", "", "Quit the game?", "Diamonds", "Cheat mode on", "Cheat mode off",
            "Episode 1", "Episode 2", "Episode 3", "Records",
            "This episode is locked. Complete the one before it first.", "Send the scores?",
            "Red: ", "Green: ", "Blue: ", "Yellow: ", "Purple: ", "Total: ",
            "Sending...", "Scores sent.", "Sending failed.", "Paused", "Your name:\n\n", "Reset all scores?",
            "", "Music", "Best score: ", "Best score: ", "", "", "Volume", "", "", "", "",
            "Line up three or more diamonds of a kind in a row or column: pick a diamond with fire, then "
                    + "swap it with a neighbour using the arrows. A swap that lines up nothing is undone. Reach the "
                    + "target score before the moves run out to complete an episode and unlock the next.",
            "", "", "", "", "", "", "Extras: the photos are in the main menu.", "Score", "Moves", "Target"
    }, {
            "Graj", "Opcje", "Wyniki", "Pomoc", "O grze", "Dodatki", "Wyj\u015bcie", "J\u0119zyk", "Zeruj wyniki",
            "Efekty", "Wibracje", "wy\u0142.", "w\u0142.", "W\u0142\u0105czy\u0107 d\u017awi\u0119k?", "max", "Tak",
            "Nie", "DIAMENTY\nwersja /v\n\nProducent:\n/a\n\nWydawca:\n/b",
            "Kontynuuj", "Nowa gra", "", "", "Zako\u0144czy\u0107 gr\u0119?", "Diamenty", "Kody w\u0142\u0105czone",
            "Kody wy\u0142\u0105czone", "Epizod 1", "Epizod 2", "Epizod 3", "Rekordy",
            "Ten epizod jest zablokowany. Najpierw uko\u0144cz poprzedni.", "Wys\u0142a\u0107 wyniki?",
            "Czerwone: ", "Zielone: ", "Niebieskie: ", "\u017b\u00f3\u0142te: ", "Fioletowe: ", "Razem: ",
            "Wysy\u0142anie...", "Wyniki wys\u0142ane.", "B\u0142\u0105d wysy\u0142ania.", "Pauza", "Twoje imi\u0119:\n\n",
            "Wyzerowa\u0107 wszystkie wyniki?", "", "Muzyka", "Rekord: ", "Rekord: ", "", "", "G\u0142o\u015bno\u015b\u0107",
            "", "", "", "",
            "U\u0142\u00f3\u017c trzy lub wi\u0119cej diament\u00f3w jednego rodzaju w rz\u0119dzie lub kolumnie: "
                    + "wybierz diament klawiszem ognia, potem zamie\u0144 go z s\u0105siadem strza\u0142kami. Zamiana, "
                    + "kt\u00f3ra niczego nie uk\u0142ada, jest cofana. Zdob\u0105d\u017a wymagane punkty, zanim sko\u0144cz\u0105 "
                    + "si\u0119 ruchy, by uko\u0144czy\u0107 epizod i odblokowa\u0107 nast\u0119pny.",
            "", "", "", "", "", "", "Dodatki: zdj\u0119cia s\u0105 w menu g\u0142\u00f3wnym.", "Wynik", "Ruchy", "Cel"
    }};

    public static void main(String[] args) throws IOException {
        // Falls back to src/main/resources when no argument is given.
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        script();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Four ASCII bytes of magic, followed by the opcode count and the operand table, so the
        // reader learns each command's length.
        out.writeBytes("SMI1");
        out.writeByte(OPERANDS.length);
        for (int n : OPERANDS) out.writeByte(n);
        out.writeByte(LAYERS.length);
        for (Layer l : LAYERS) {
            // writeByte keeps only the low 8 bits, so NONE (-1) is stored as 255. Every count
            // written as a byte must stay below 256.
            out.writeByte(l.left);
            out.writeByte(l.right);
            out.writeByte(l.groups.size());
            for (Group g : l.groups) {
                out.writeByte(g.label);
                out.writeByte(g.flags);
                // The flag byte appears only for SHOWN_BY_FLAG groups, so the reader has to test
                // flags before reading it.
                if ((g.flags & SHOWN_BY_FLAG) != 0) out.writeByte(g.flag);
                for (List<int[]> slot : g.slots) {
                    // All eight slots are written in order, each as a count followed by its
                    // commands, even when the count is 0.
                    out.writeByte(slot.size());
                    for (int[] command : slot) {
                        // Stops the build if, for example, a TEXT_BOX command had one operand
                        // instead of 2.
                        if (command.length != OPERANDS[command[0]] + 1) throw new IllegalStateException("operands of " + command[0]);
                        out.writeByte(command[0]);
                        // Operands are signed 16-bit values, so -1 is stored as 0xFFFF and 320
                        // fits.
                        for (int i = 1; i < command.length; i++) out.writeShort(command[i]);
                    }
                }
            }
        }
        write(new File(dir, "m.smi"), bytes);

        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        // writeChars stores each char as two bytes, so the tag takes 6 bytes. It is followed by
        // the three bytes 1, 0, 0.
        out.writeChars("STS");
        out.writeBytes("\1\0\0");
        // Modified UTF-8 with a 2-byte length prefix. writeUTF throws if the encoding exceeds
        // 65535 bytes.
        out.writeUTF(CHARSET);
        out.writeByte(LANGUAGES.length);
        out.writeChars("TXT");
        // A single line count is written for all languages, which is why a mismatch stops the
        // build.
        out.writeShort(TEXTS[0].length);
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (TEXTS[i].length != TEXTS[0].length) throw new IllegalStateException("line count of " + LANGUAGES[i]);
            ByteArrayOutputStream entry = new ByteArrayOutputStream();
            DataOutputStream lines = new DataOutputStream(entry);
            for (String line : TEXTS[i]) {
                for (char c : line.toCharArray()) {
                    if (c != ' ' && c != '\n' && CHARSET.indexOf(c) < 0) throw new IllegalStateException("not in the font: " + c);
                }
                lines.writeUTF(line);
            }
            out.writeUTF(LANGUAGES[i]);
            // The byte length of the language's lines comes before them, so a reader can skip a
            // whole language.
            out.writeInt(entry.size());
            entry.writeTo(out);
        }
        write(new File(dir, "m.sts"), bytes);
    }

    /**
     * Writes the whole buffer to the file, closes it, and then prints the path and byte count.
     */
    static void write(File file, ByteArrayOutputStream bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bytes.writeTo(out);
        }
        System.out.println(file + " " + bytes.size());
    }
}
