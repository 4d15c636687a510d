/*
 * Runs one level of a match-three game on an 8x8 board held as a row-major array, with index y * 8
 * + x. processInput is called each frame with the frame time: while LOADING it loads one image
 * scene per call, and afterwards it moves the cursor, picks a diamond and swaps it with a
 * neighbour, keeping the swap only if findMatches marks a run. startRemoval scores the marked
 * diamonds, they vanish over three ticks, and finishRemoval drops and refills the board, repeating
 * as a combo while new runs appear. When the moves run out, endLevel records the result and the
 * banner shows until state OVER makes processInput return false.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The match-three game itself: an 8x8 board of five diamond kinds, a cursor, swaps that must line
 * up three or more, cascades scored as combos, and a move limit with a target score per episode.
 * Timed steps (vanishing diamonds, the result banner, rising texts) run in tick, every 100 ms.
 */
public final class Match3Game {

    public static Match3Game instance;

    private static final int SIZE = 8;
    private static final int KINDS = 5;
    private static final int CELL = 28;
    private static final int HUD_HEIGHT = 40;

    /**
     * Both tables are indexed by episode, so episode must be 0, 1 or 2.
     */
    private static final int[] MOVES = {20, 20, 20};
    private static final int[] TARGETS = {600, 900, 1200};

    private static final int POINTS = 10;          // per diamond, times the combo number
    private static final int VANISH_TICKS = 3;     // stones frames 2..4
    private static final int RESULT_TICKS = 20;    // the result banner stays 2 s
    private static final int REPEAT_MS = 150;

    // states
    private static final int LOADING = 0;
    private static final int IDLE = 1;             // waiting for the player
    private static final int REMOVING = 2;         // marked diamonds vanish, then fall and refill
    private static final int RESULT = 3;           // the level has ended; the banner shows
    private static final int OVER = 4;             // processInput returns false

    private static final String SAVE = "DiamentySave";
    private static final String COUNTS = "DiamentyHS0";
    private static final String RECORDS = "DiamentyHS1";

    private GlyphSet font;
    private int width;
    private int height;

    private GlyphSet background;
    private GlyphSet stones;
    private GlyphSet hud;
    private GlyphSet bonus;

    private int[] board = new int[SIZE * SIZE];    // kind 0..4, -1 empty
    /**
     * Flags the cells in runs as last found by findMatches; startRemoval, finishRemoval and render
     * read it.
     */
    private boolean[] marked = new boolean[SIZE * SIZE];
    /**
     * Holds FloatingText items, which tick advances and drops when they finish.
     */
    private Vector texts = new Vector();

    private int episode;
    private int score;
    private int movesLeft;
    private int combo;
    private int state = LOADING;
    private int timer;                             // ticks in the current state
    /**
     * Counts all ticks; render blinks the cursor with (ticks / 3) & 1, which flips every 300 ms.
     */
    private int ticks;
    private boolean ended;                         // endLevel has run
    private boolean completed;
    private boolean leaving;                       // the menu transition is running
    private boolean paused;

    private int cursorX;
    private int cursorY;
    private int picked = -1;                       // board index, or -1

    /**
     * prevKeys holds the last frame's keys for edge detection; repeatKey is the arrow being
     * auto-repeated, and repeatTime is the ms it has been held since its last step.
     */
    private int prevKeys;
    private int repeatKey;
    private int repeatTime;

    private int boardX;
    private int boardY;

    public Match3Game(MIDlet midlet, GlyphSet fontSheet, int language, int width, int height) {
        instance = this;
        this.font = fontSheet;
        this.width = width;
        this.height = height;
        // Centres the 224-pixel board, so a 240-wide screen gives boardX 8; its top follows
        // bannerTop but is never above 40.
        boardX = (width - SIZE * CELL) / 2;
        boardY = ScreenLayout.bannerTop;
        if (boardY < HUD_HEIGHT) {
            boardY = HUD_HEIGHT;
        }
    }

    public final void newGame(int episode) {
        start(episode);
        score = 0;
        // start sets this.episode first, so the move count is that of the chosen episode; the
        // state stays LOADING until processInput has loaded the images.
        movesLeft = MOVES[this.episode];
        fillBoard();
    }

    /**
     * Continues the saved level of the episode, or starts a new one when there is none.
     */
    public final void restoreSave(int episode) {
        DataInputStream in = Device.openRecord(SAVE + episode);
        if (in == null) {
            newGame(episode);
            return;
        }
        try {
            start(episode);
            // Reads the layout that saveLevel writes; a short record stops at the failed read and
            // leaves the remaining fields as they were.
            for (int i = 0; i < board.length; i++) {
                board[i] = in.readByte();
            }
            score = in.readInt();
            movesLeft = in.readInt();
        } catch (Exception e) {
        } finally {
            // openRecord leaves the store open, so it is closed here on every path.
            Device.closeRecord();
        }
    }

    public static boolean saveExists(int episode) {
        // The record is opened only to test that it exists, then closed at once.
        if (Device.openRecord(SAVE + episode) == null) {
            return false;
        }
        Device.closeRecord();
        return true;
    }

    /**
     * Mode 0 reads the diamond counts, mode 1 the best scores; a missing record leaves them as
     * they are.
     */
    public static void loadScores(int mode) {
        // Each array is read in full, one int per entry, matching what writeInts wrote.
        int[] values = mode == 0 ? GameCore.diamondCounts : GameCore.diamondHighScores;
        DataInputStream in = Device.openRecord(mode == 0 ? COUNTS : RECORDS);
        if (in == null) {
            return;
        }
        try {
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readInt();
            }
        } catch (Exception e) {
        } finally {
            Device.closeRecord();
        }
    }

    public final void resume() {
        paused = false;
    }

    public final void pause() {
        // tick does nothing while paused, and the next processInput clears the flag again.
        paused = true;
        GameCore g = GameCore.getInstance();
        g.mainScene.setCurrentLayer(24);
        g.runCommands(g.mainScene);
    }

    public final void tick() {
        if (paused || state == LOADING) {
            return;
        }
        ticks++;
        // Walking backwards lets removeElementAt drop finished texts without skipping the next
        // one.
        for (int i = texts.size() - 1; i >= 0; i--) {
            if (!((FloatingText) texts.elementAt(i)).advance(100)) {
                texts.removeElementAt(i);
            }
        }
        timer++;
        // Three ticks of 100 ms show the vanish frames; finishRemoval then either starts the next
        // combo, with timer back at 0, or ends the move.
        if (state == REMOVING && timer >= VANISH_TICKS) {
            finishRemoval();
        } else if (state == RESULT && timer >= RESULT_TICKS) {
            state = OVER;
        }
    }

    public final boolean processInput(int delta) {
        // Any input frame resumes a paused game.
        paused = false;
        if (state == OVER) {
            return false;
        }
        if (state == LOADING) {
            ImageBank bank = ImageBank.getInstance();
            // One scene is loaded per call, so each frame between the steps draws the loading
            // screen.
            if (bank.currentStep() < ImageBank.getTotalSteps()) {
                bank.loadNextScene();
            } else {
                background = bank.backgroundScene;
                stones = bank.stonesScene;
                hud = bank.hudScene;
                bonus = bank.bonusScene;
                GameCore.backdrop.loading = false;
                state = IDLE;
                timer = 0;
            }
            return true;
        }

        int keys = Device.getKeys();
        // Gives the bits newly down this frame: with left held before and left plus fire now, (4 |
        // 16) & ~4 gives 16.
        int fresh = keys & ~prevKeys;
        // A key released and pressed again between frames stays set in keys and shows no edge;
        // Device's new-press flag then counts the whole set as fresh.
        if (fresh == 0 && Device.isNewPress()) {
            fresh = keys;   // pressed again between two frames
        }
        // Updated before the early returns, so the next frame always compares with this one.
        prevKeys = keys;
        if (leaving) {
            return true;
        }
        if (state == RESULT) {
            // Fire or the right soft key skips the rest of the banner's 2 s.
            if ((fresh & (16 | 128)) != 0) {
                state = OVER;
            }
            return true;
        }
        // The right soft key leaves the level through a Cutscene transition to target 1; leaving
        // blocks further input until handleSoftKey runs at the transition's end.
        if ((fresh & 128) != 0) {
            Cutscene.pendingTarget = 1;
            Cutscene.transitioning = true;
            Cutscene.frameCounter = 0;
            leaving = true;
            return true;
        }
        // While diamonds vanish, only the soft key above is taken.
        if (state != IDLE) {
            return true;
        }

        // Bits 1, 2, 4 and 8 are the arrows; x & -x keeps the lowest, so up with left (5) moves up
        // only.
        int arrow = fresh & 15;
        if (arrow != 0) {
            arrow &= -arrow;    // one direction at a time
            repeatKey = arrow;
            repeatTime = 0;
        } else if ((keys & repeatKey) != 0) {
            // Holding the arrow repeats it every 150 ms with the surplus carried over: at 33 ms
            // frames the fifth frame reaches 165, steps, and keeps 15.
            repeatTime += delta;
            if (repeatTime >= REPEAT_MS) {
                repeatTime -= REPEAT_MS;
                arrow = repeatKey;
            }
        } else {
            repeatKey = 0;
        }
        if (arrow != 0) {
            moveOrSwap(arrow);
        } else if ((fresh & 16) != 0) {
            // Fire picks the diamond under the cursor, or drops the pick if one is held.
            picked = picked >= 0 ? -1 : cursorY * SIZE + cursorX;
        }
        return true;
    }

    public final void render(Graphics g) {
        if (state == LOADING) {
            GameCore.backdrop.render(g);
            return;
        }
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        // The background row is the episode, so each episode has its own picture.
        draw(g, background, episode, 0, 0, 0);

        draw(g, hud, 0, 0, 0, 0);
        BitmapFont text = GameCore.getInstance().dialogScript;
        // Each label is line n of the dialog script, followed by ": " and the number.
        text.drawText(g, label(text, 63, score), boardX, 4, Graphics.TOP | Graphics.LEFT);
        text.drawText(g, label(text, 65, TARGETS[episode]), boardX, 4 + text.glyphs.lineHeight, Graphics.TOP | Graphics.LEFT);
        text.drawText(g, label(text, 64, movesLeft), ScreenLayout.statusBarRight, 4, Graphics.TOP | Graphics.RIGHT);

        for (int i = 0; i < board.length; i++) {
            if (board[i] < 0) {
                continue;
            }
            int frame = 0;
            if (state == REMOVING && marked[i]) {
                // Vanishing diamonds show frames 2, 3 and 4 for timer values 0, 1 and 2, and the
                // cap holds frame 4 if timer runs past; frame 1 marks the picked diamond and frame
                // 0 any other.
                frame = 2 + (timer < VANISH_TICKS ? timer : VANISH_TICKS - 1);
            } else if (i == picked) {
                frame = 1;
            }
            // Stones are drawn one pixel inside their 28-pixel cell.
            draw(g, stones, board[i], frame, cellX(i % SIZE) + 1, cellY(i / SIZE) + 1);
        }
        if (state == IDLE || state == REMOVING) {
            draw(g, hud, 1, (ticks / 3) & 1, cellX(cursorX), cellY(cursorY));
            if (picked >= 0) {
                draw(g, hud, 2, 0, cellX(picked % SIZE), cellY(picked / SIZE));
            }
        }
        for (int i = 0; i < texts.size(); i++) {
            // offset 239 makes the text's x the screen x
            ((FloatingText) texts.elementAt(i)).draw(g, 239, 1024, 1024);
        }
        // In OVER the banner stays only when the level ended; leaving by the soft key before the
        // end shows none.
        if (state == RESULT || (state == OVER && ended)) {
            draw(g, bonus, completed ? 0 : 1, 0, width / 2, boardY + SIZE * CELL / 2);
        }
        GameCore.drawNavArrows(g, -1, 5);
    }

    /**
     * Runs when the menu transition started by the right soft key ends: the level is finished off
     * (a running cascade resolves at once), saved unless it ended, and the game leaves. The end of a
     * menu transition that was still running when the level started is not the soft key.
     */
    public final void handleSoftKey(int target) {
        if (!leaving) {
            return;
        }
        // Each finishRemoval either starts the next combo, which keeps REMOVING, or ends the move,
        // so the cascade resolves at once with its points counted.
        while (state == REMOVING) {
            finishRemoval();
        }
        // A level that the cascade ended was already recorded by endLevel, which deleted its save;
        // any other level is saved so it can continue later.
        if (!ended && state != OVER) {
            saveLevel();
            writeScores();
        }
        state = OVER;
    }

    // ------------------ the rules ------------------

    private void start(int episode) {
        this.episode = episode;
        state = LOADING;
        combo = 0;
        picked = -1;
        // The cursor starts at column 3, row 3, near the middle.
        cursorX = SIZE / 2 - 1;
        cursorY = SIZE / 2 - 1;
        ended = false;
        completed = false;
        leaving = false;
        texts.removeAllElements();
    }

    /**
     * A new board with no three in line and at least one move that lines some up.
     */
    private void fillBoard() {
        // Cells are filled left to right and top to bottom, so only the two cells to the left and
        // the two above are already set, and a kind matching either pair is drawn again. With five
        // kinds and at most two excluded, this ends quickly. A board without any move is thrown
        // away.
        do {
            for (int i = 0; i < board.length; i++) {
                int x = i % SIZE;
                int kind;
                do {
                    kind = DrawUtil.randomInt(KINDS - 1, 0);
                } while ((x >= 2 && board[i - 1] == kind && board[i - 2] == kind)
                        || (i >= 2 * SIZE && board[i - SIZE] == kind && board[i - 2 * SIZE] == kind));
                board[i] = kind;
            }
        } while (!hasPossibleMove());
    }

    private void moveOrSwap(int arrow) {
        // Arrow bits 4 and 8 are left and right, and 1 and 2 are up and down.
        int dx = arrow == 4 ? -1 : arrow == 8 ? 1 : 0;
        int dy = arrow == 1 ? -1 : arrow == 2 ? 1 : 0;
        if (picked < 0) {
            // Without a pick the cursor moves, held within 0..7.
            cursorX = Math.max(0, Math.min(SIZE - 1, cursorX + dx));
            cursorY = Math.max(0, Math.min(SIZE - 1, cursorY + dy));
            return;
        }
        int x = picked % SIZE + dx;
        int y = picked / SIZE + dy;
        // A swap off the board is ignored, and the pick stays.
        if (x < 0 || x >= SIZE || y < 0 || y >= SIZE) {
            return;
        }
        int from = picked;
        int other = y * SIZE + x;
        swap(from, other);
        picked = -1;
        repeatKey = 0;      // no repeat after a swap: the next move needs a new press
        // A swap that lines nothing up is undone and costs no move; one that does uses a move and
        // starts the cascade at combo 1.
        if (findMatches() > 0) {
            Device.playSound(1, false);
            movesLeft--;
            combo = 1;
            startRemoval();
        } else {
            swap(from, other);
            Device.playSound(2, false);
        }
    }

    private void swap(int a, int b) {
        int k = board[a];
        board[a] = board[b];
        board[b] = k;
    }

    /**
     * Marks every diamond in a row or column run of three or more of a kind; returns how many.
     */
    private int findMatches() {
        int count = 0;
        for (int i = 0; i < marked.length; i++) {
            marked[i] = false;
        }
        for (int line = 0; line < SIZE; line++) {
            for (int dir = 0; dir < 2; dir++) {
                // dir 0: row `line`, dir 1: column `line`
                int run = 1;
                // p runs to SIZE so that a run touching the far edge is closed too; at p == SIZE
                // the p < SIZE test comes first, so board[cur] is never read out of range.
                for (int p = 1; p <= SIZE; p++) {
                    int prev = dir == 0 ? line * SIZE + p - 1 : (p - 1) * SIZE + line;
                    int cur = dir == 0 ? line * SIZE + p : p * SIZE + line;
                    // Empty cells (-1) never extend a run.
                    if (p < SIZE && board[cur] >= 0 && board[cur] == board[prev]) {
                        run++;
                        continue;
                    }
                    if (run >= 3) {
                        // Marks the run backwards from its last cell: a row starting 2, 2, 2, 1
                        // closes at p = 3 and marks cells 2, 1 and 0.
                        for (int r = 0; r < run; r++) {
                            marked[prev - r * (dir == 0 ? 1 : SIZE)] = true;
                        }
                    }
                    run = 1;
                }
            }
        }
        // Counting from marked after both passes counts a diamond in both a row and a column run
        // only once, so an L of five gives 5.
        for (int i = 0; i < marked.length; i++) {
            if (marked[i]) {
                count++;
            }
        }
        return count;
    }

    private boolean hasPossibleMove() {
        boolean found = false;
        // Tries each swap with the right and the lower neighbour, undoing it each time, until one
        // lines something up.
        for (int i = 0; i < board.length && !found; i++) {
            if (i % SIZE < SIZE - 1) {
                swap(i, i + 1);
                found = findMatches() > 0;
                swap(i, i + 1);
            }
            if (!found && i + SIZE < board.length) {
                swap(i, i + SIZE);
                found = findMatches() > 0;
                swap(i, i + SIZE);
            }
        }
        // The trial swaps left marked describing other boards, and this call makes it match the
        // real board again.
        findMatches();
        return found;
    }

    /**
     * Scores the marked diamonds (one rising "+N" at their centre) and lets them vanish.
     */
    private void startRemoval() {
        int count = 0;
        int sumX = 0;
        int sumY = 0;
        for (int i = 0; i < board.length; i++) {
            if (marked[i]) {
                count++;
                sumX += cellX(i % SIZE) + CELL / 2;
                sumY += cellY(i / SIZE) + CELL / 2;
                // Index 5 of diamondCounts totals all kinds.
                GameCore.diamondCounts[board[i]]++;
                GameCore.diamondCounts[5]++;
            }
        }
        // For example, 3 diamonds in the second cascade step score 3 * 10 * 2 = 60. count is above
        // 0 because startRemoval runs only after findMatches found some, so the averages can
        // divide by it. The text style is combo - 1, capped at 3 from the fifth step.
        int points = count * POINTS * combo;
        score += points;
        // FloatingText draws at (x, bannerTop + y) with the text's top there, centred across x
        texts.addElement(new FloatingText(points, combo > 4 ? 3 : combo - 1, sumX / count,
                sumY / count - font.lineHeight / 2 - ScreenLayout.bannerTop, 0, -30, 0, font));
        // Sound 3 marks a cascade, from its second step on.
        if (combo >= 2) {
            Device.playSound(3, false);
        }
        state = REMOVING;
        timer = 0;
    }

    /**
     * Removes the marked diamonds, lets the rest fall and fills up; a new line-up is the next combo.
     */
    private void finishRemoval() {
        // The marked cells are emptied, the rest fall, and random kinds fill the gaps, which may
        // line up again.
        for (int i = 0; i < board.length; i++) {
            if (marked[i]) {
                board[i] = -1;
            }
        }
        collapse();
        refill();
        // A new run continues the same move with the combo raised, so each diamond is worth more
        // points.
        if (findMatches() > 0) {
            combo++;
            startRemoval();
        } else {
            endMove();
        }
    }

    private void collapse() {
        for (int x = 0; x < SIZE; x++) {
            // to is the lowest free row, and each diamond found from the bottom moves there.
            // Clearing the source before writing lets a diamond already in place stay: a column
            // ending 1, -1, 3 from row 5 down becomes -1, 1, 3.
            int to = SIZE - 1;
            for (int y = SIZE - 1; y >= 0; y--) {
                int k = board[y * SIZE + x];
                if (k >= 0) {
                    board[y * SIZE + x] = -1;
                    board[to * SIZE + x] = k;
                    to--;
                }
            }
        }
    }

    private void refill() {
        for (int i = 0; i < board.length; i++) {
            if (board[i] < 0) {
                // Unlike fillBoard, refill lets runs appear, and findMatches in finishRemoval
                // turns them into the next combo.
                board[i] = DrawUtil.randomInt(KINDS - 1, 0);
            }
        }
    }

    private void endMove() {
        combo = 0;
        timer = 0;
        // The level ends only when the moves are used up, whatever the score.
        if (movesLeft <= 0) {
            endLevel();
            state = RESULT;
            return;
        }
        // A board left without a move is replaced whole, while the score and moves left are kept.
        if (!hasPossibleMove()) {
            fillBoard();
        }
        state = IDLE;
    }

    private void endLevel() {
        ended = true;
        // Reaching the target is enough, so episode 0 ends completed with 600 or more.
        completed = score >= TARGETS[episode];
        Device.playSound(4, false);
        Device.vibrate();
        if (completed) {
            GameCore.episodeCompleted[episode] = true;
            // Completing episode 2 sets extraUnlocked and flag 5 of the main scene.
            if (episode == 2) {
                GameCore.extraUnlocked = true;
                GameCore.getInstance().mainScene.setFlag(5, true);
            }
            GameCore.getInstance().saveSettings();
        }
        if (score > GameCore.diamondHighScores[episode]) {
            GameCore.diamondHighScores[episode] = score;
        }
        writeScores();
        // A finished level has no save, so restoreSave starts the episode afresh.
        Device.deleteRecord(SAVE + episode);
    }

    // ------------------ records ------------------

    /**
     * DiamentySave + episode: 64 bytes of board (kinds), int score, int moves left.
     */
    private void saveLevel() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < board.length; i++) {
                // writeByte keeps the low 8 bits, so kinds 0..4 and the empty -1 come back
                // unchanged through readByte, 72 bytes in all.
                out.writeByte(board[i]);
            }
            out.writeInt(score);
            out.writeInt(movesLeft);
            Device.writeRecord(SAVE + episode, bytes);
        } catch (Exception e) {
        }
    }

    private static void writeScores() {
        writeInts(COUNTS, GameCore.diamondCounts);
        writeInts(RECORDS, GameCore.diamondHighScores);
    }

    private static void writeInts(String name, int[] values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < values.length; i++) {
                // Writes one int per entry in array order, and loadScores reads the same count
                // back.
                out.writeInt(values[i]);
            }
            Device.writeRecord(name, bytes);
        } catch (Exception e) {
        }
    }

    // ------------------ drawing helpers ------------------

    private int cellX(int x) {
        // Gives the left pixel of cell x: boardX 8 and x 3 give 8 + 84 = 92.
        return boardX + x * CELL;
    }

    private int cellY(int y) {
        return boardY + y * CELL;
    }

    private static void draw(Graphics g, GlyphSet sheet, int row, int frame, int x, int y) {
        // Anchor 0 places the frame's top-left corner, plus the sheet's own offset for that frame,
        // at (x, y).
        sheet.drawGlyph(g, row, frame, x, y, 0);
    }

    private static String label(BitmapFont text, int line, int value) {
        return new StringBuffer().append(text.getLine(line)).append(": ").append(value).toString();
    }
}
