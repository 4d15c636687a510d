/*
 * Plays episode levels through the menu and checks the rules by what a level draws and what it
 * saves. The tests run in name order on one booted game and depend on each other: test a leaves an
 * episode-1 save and the cheat off, and test h meets both when it opens episode 1. arrange writes
 * DiamentySave0 and continues it, continueLevel then seeds the refills, and leave returns to the
 * main menu and reads the record back as "kinds score moves". Screen checks compare frame pixels
 * with the colours of glyphs drawn alone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Playing a level. A known board is arranged by writing episode 1's save record and
 * continuing it through the menu (the refills after that are seeded); what the level did is read
 * from the record it saves when left. Boards are 8 rows of 8 kinds, 0 red .. 4 purple; '.' any.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    /**
     * BACK, the right soft key, is the key that leaves a level.
     */
    static final int FIRE = GameRunner.FIRE, UP = GameRunner.UP, DOWN = GameRunner.DOWN, BACK = GameRunner.SOFT_RIGHT;
    /**
     * The board is 8 cells of 28 px, so X0 = (240 - 224) / 2 = 8, and column x's centre lies at X0
     * + 28x + 14.
     */
    static final int CELL = 28, X0 = (240 - 8 * CELL) / 2;
    // (x + 2y) % 5 has no line; (6,7) = 4 adds a move at the bottom right that keeps the board from being dealt anew
    static final String BASE = "0123401223401234401234011234012334012340012340122340123440123441";
    // (3,1) going up lines up three red in the top row
    static final String TOP_LINE = BASE.substring(0, 4) + "0" + BASE.substring(5);

    /**
     * Where the test believes the cursor is. continueLevel sets 3,3, where a level starts, and
     * only swap keeps it current, so other arrow presses leave it stale.
     */
    static int cx, cy;

    @BeforeClass
    public static void boot() throws Exception {
        GameRunner.startToMenu(Files.createTempDirectory("diamenty").toFile());
    }

    @Test
    public void a_laterEpisodesStayLockedUnlessCheatingAndASaveOffersToContinueOrStartAnew() throws Exception {
        // Episode 1 is locked, so firing on it shows layer 22 and fire goes back to the episode
        // list; the code typed there unlocks it, and play starts it.
        episode(1);
        at(22);
        GameRunner.open(FIRE, 2);
        GameRunner.type("82012522039");
        assertTrue(GameCore.cheatEnabled);
        play();
        String first = leave();
        // Because of the save left by the first run, episode 1 now opens layer 12, whose item 1
        // starts anew: score 0, 20 moves, and a board unlike the saved one.
        episode(1);
        at(12);
        select(1);
        play();
        String second = leave();
        assertFalse(first.equals(second));
        assertTrue(second.endsWith(" 0 20"));
        // Typing the code again turns the cheat off, so episode 1 stays locked for the tests after
        // this one.
        GameRunner.type("82012522039");
        assertFalse(GameCore.cheatEnabled);
    }

    @Test
    public void b_aLevelLoadsBehindTheProgressBarThenShowsTheBoard() throws Exception {
        episode(0);
        int steps = 0;
        // Samples the loading every 5 ms and sets one bit per progress step seen; more than one
        // bit proves the bar advanced in steps instead of jumping to the end.
        while (!playing()) {
            if (GameCore.getGameState() == 4) {
                assertEquals(ImageBank.totalSteps, GameCore.backdrop.stepCount);
                steps |= 1 << bank().currentStep();
            }
            Thread.sleep(5);
        }
        assertTrue(Integer.bitCount(steps) > 1);
        assertEquals(ImageBank.totalSteps, bank().currentStep());
        Image frame = GameRunner.render();
        String board = shown(frame);
        assertEquals(-1, board.indexOf('?'));
        for (char kind = '0'; kind <= '4'; kind++) {
            assertTrue(board.indexOf(kind) >= 0);
        }
        assertTrue(cursorAt(frame, 3, 3));
        // colour draws each glyph at 0,0, so the same coordinates compare the frame with the
        // background sheet and the HUD sheet.
        assertEquals(colour(bank().backgroundScene, 0, 0, 4, 45), pixel(frame, 4, 45));
        assertEquals(colour(bank().hudScene, 0, 0, 236, 38), pixel(frame, 236, 38));
        leave();
    }

    @Test
    public void c_arrowsMoveTheCursorFirePicksAndASwapThatLinesUpStandsWithARisingScore() throws Exception {
        arrange(TOP_LINE, 0, 20);
        Image before = GameRunner.render();
        // Two presses up move the cursor from 3,3 to 3,1; cx and cy are not updated, and the test
        // ends with leave.
        GameRunner.press(UP);
        GameRunner.press(UP);
        assertTrue(cursorAt(GameRunner.render(), 3, 1));
        GameRunner.press(FIRE);
        // After fire, the picked cell's top-left shows HUD row 2 instead of the cursor row.
        assertEquals(colour(bank().hudScene, 2, 0, 14, 1),
                pixel(GameRunner.render(), X0 + 3 * CELL + 14, ScreenLayout.bannerTop + CELL + 1));
        int[] counts = GameCore.diamondCounts.clone();
        // Pushing up swaps the red into the top row, making three red, so red and the total in
        // index 5 each rise by 3.
        GameRunner.press(UP);
        assertEquals(counts[0] + 3, GameCore.diamondCounts[0]);
        assertEquals(counts[5] + 3, GameCore.diamondCounts[5]);
        assertTrue(rises(before));
        // Half a second later the "+N" has gone from the gap, while the panel above row 40 has
        // changed.
        Thread.sleep(500);
        assertArrayEquals(gap(before), gap(GameRunner.render()));
        assertFalse(Arrays.equals(area(before, 0, 40), area(GameRunner.render(), 0, 40)));
        leave();
    }

    @Test
    public void d_leavingSavesTheLevelAndContinuingRestoresIt() throws Exception {
        arrange(TOP_LINE, 120, 7);
        // 120 plus 30 for a line of three gives 150, and one of the 7 moves is used, so the record
        // ends " 150 6".
        swap(3, 1, UP);
        String level = leave();
        assertTrue(level.endsWith(" 150 6"));
        episode(0);
        at(20);
        GameRunner.press(BACK);     // continued while the menu slides away: only the level's soft key leaves it
        play();
        Thread.sleep(1000);
        assertTrue(playing());
        // The continued board is drawn as saved, and leaving again without a move writes the same
        // record.
        assertEquals(level.substring(0, 64), shown(GameRunner.render()));
        assertEquals(level, leave());
    }

    @Test
    public void e_aPhonePauseHoldsTheLevelUnderThePauseMenuUntilAKey() throws Exception {
        arrange(TOP_LINE, 0, 20);
        Image before = GameRunner.render();
        swap(3, 1, UP);
        // A pause from the phone opens pause layer 24 over the level, and after 1.2 s a key
        // resumes it.
        GameCore.getInstance().pause();
        assertEquals(24, GameRunner.layer());
        Thread.sleep(1200);
        GameRunner.press(FIRE);
        GameRunner.waitFor("the level again", () -> GameRunner.layer() != 24 && playing());
        assertTrue(rises(before));  // not faded while paused: it rises only now
        leave();
    }

    @Test
    public void f_rulesLinesInRowsAndColumnsFallAndRefillAndASwapLiningUpNothingIsUndone() throws Exception {
        String board = "0123401223401234401234011234012334012340011340122341123440113441";
        arrange(board, 0, 20);
        int[] counts = GameCore.diamondCounts.clone();
        // This swap lines up nothing and is undone, so the board stays as arranged; the final 19
        // moves show it cost no move.
        swap(3, 3, UP);
        assertEquals(board, shown(GameRunner.render()));
        swap(3, 4, DOWN);   // green: three in row 5 and three in column 3, sharing (3,5)
        // Five green go, the shared cell counted once, giving 50 at 10 each. The '.' cells are
        // refills from the seeded random and may hold any kind.
        assertMatches("0...4012212.1234434.34011013012332302340040240122344123440133441 50 19", leave());
        assertEquals(counts[1] + 5, GameCore.diamondCounts[1]);
        assertEquals(counts[5] + 5, GameCore.diamondCounts[5]);
    }

    @Test
    public void g_rulesAFallThatLinesUpMoreIsTheNextCombo() throws Exception {
        arrange("0123401223401234401234011234012334012340013340120013323440023441", 0, 20);
        swap(2, 7, UP);     // three red in row 6, then the yellow above falls into a line of three
        // 3 * 10 for the first line, 3 * 10 * 2 for the second
        assertMatches(".....01201.34234232014014042312312140340343120120103423440123441 90 19", leave());
    }

    @Test
    public void h_theLastMoveEndsTheLevelKeepsItsScoresAndOpensTheNextEpisode() throws Exception {
        // 570 plus 30 reaches 600 on the last move, so the level ends by itself and returns to the
        // main menu.
        arrange(TOP_LINE, 570, 1);
        swap(3, 1, UP);
        GameRunner.waitFor("the main menu", () -> GameCore.getGameState() == 3 && GameRunner.layer() == 1);
        assertTrue(GameCore.episodeCompleted[0]);
        assertEquals(600, GameCore.diamondHighScores[0]);
        // A finished level leaves no save record.
        assertNull(saved());
        int[] counts = GameCore.diamondCounts.clone(), best = GameCore.diamondHighScores.clone();
        // Clearing the fields and reloading both episodes from records must give the same values,
        // which shows they were stored.
        Arrays.fill(GameCore.diamondCounts, 0);
        Arrays.fill(GameCore.diamondHighScores, 0);
        Match3Game.loadScores(0);   // the saved DiamentyHS0 and DiamentyHS1
        Match3Game.loadScores(1);
        assertArrayEquals(counts, GameCore.diamondCounts);
        assertArrayEquals(best, GameCore.diamondHighScores);
        select(2);
        GameRunner.open(FIRE, 3);
        // Table 1 shows the best scores, and table 0 shows the counts including the total from
        // index 5.
        assertTrue(table(1).contains(": 600"));
        assertTrue(table(0).contains(": " + GameCore.diamondCounts[5]));
        GameRunner.open(BACK, 1);
        // Episode 1 is now open without the cheat, and its save from test a again opens layer 12,
        // where item 1 starts anew.
        episode(1);
        at(12);
        select(1);
        play();
    }

    // ------------------ helpers ------------------

    static ImageBank bank() {
        return ImageBank.getInstance();
    }

    static LevelManager scene() {
        return GameCore.getInstance().mainScene;
    }

    static void play() throws Exception {
        GameRunner.press(FIRE);
        GameRunner.waitFor("the level", PlayTest::playing);
    }

    static boolean playing() {
        // State 4 is the level; the backdrop's loading flag keeps a level still behind its
        // progress bar from counting as playing.
        return GameCore.getGameState() == 4 && !GameCore.backdrop.loading;
    }

    /** Main menu: Play, then fire on the episode. */
    static void episode(int episode) throws Exception {
        // Item 0 is Play, which opens episode list layer 2. Nothing waits after the last fire,
        // because the next layer depends on locks and saves; callers wait with at or playing.
        select(0);
        GameRunner.open(FIRE, 2);
        select(episode);
        GameRunner.press(FIRE);
    }

    static void at(int layer) throws Exception {
        GameRunner.waitFor("layer " + layer, () -> GameRunner.layer() == layer && GameRunner.settled());
    }

    static void select(int item) throws Exception {
        GameRunner.waitFor("the menu to take keys", ItemMenu::isEnabled);
        // Goes by position rather than label, pressing towards the item from either side.
        while (scene().currentLayer.selected != item) {
            GameRunner.press(scene().currentLayer.selected < item ? GameRunner.RIGHT : GameRunner.LEFT);
            GameRunner.waitFor("the slide", GameRunner::settled);
        }
    }

    /** From layer 3: the text of score table item (0 diamonds, 1 records). */
    static String table(int item) throws Exception {
        // Opens the item's text layer 13 and goes back to layer 3, so table can be called again.
        select(item);
        GameRunner.open(FIRE, 13);
        String text = scene().getText(32);
        GameRunner.open(BACK, 3);
        return text;
    }

    static void arrange(String board, int score, int moves) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Record layout: 64 kind bytes row by row from the top left, then score and moves as ints,
        // the same layout that saved reads.
        for (char kind : board.toCharArray()) {
            out.writeByte(kind - '0');
        }
        out.writeInt(score);
        out.writeInt(moves);
        Device.writeRecord("DiamentySave0", bytes);
        continueLevel();
    }

    static void continueLevel() throws Exception {
        episode(0);
        at(20);
        // Layer 20 offers continue as item 0. The seed is set once the level shows, so the refills
        // after the swaps follow a fixed sequence.
        select(0);
        play();
        DrawUtil.seedRandom(7);
        cx = 3;
        cy = 3;
    }

    /** Moves the cursor to x, y, picks the diamond and pushes it with the arrow. */
    static void swap(int x, int y, int arrow) throws Exception {
        // Moves along x first, then y, one press per cell, keeping cx and cy in step; fire then
        // picks the diamond and the arrow pushes it into its neighbour.
        for (; cx != x; cx += cx < x ? 1 : -1) {
            GameRunner.press(cx < x ? GameRunner.RIGHT : GameRunner.LEFT);
        }
        for (; cy != y; cy += cy < y ? 1 : -1) {
            GameRunner.press(cy < y ? DOWN : UP);
        }
        GameRunner.press(FIRE);
        GameRunner.press(arrow);
    }

    /** Leaves by the soft key; returns the saved level: "kinds score moves". */
    static String leave() throws Exception {
        GameRunner.press(BACK);
        // Waits for layer 1 to settle so the next test starts from a still main menu, then reads
        // the save of the episode just played.
        GameRunner.waitFor("the main menu", () -> GameCore.getGameState() == 3 && GameRunner.layer() == 1 && GameRunner.settled());
        return saved();
    }

    static String saved() throws Exception {
        // Gives null when the episode has no record, as after a finished level.
        DataInputStream in = Device.openRecord("DiamentySave" + GameCore.getInstance().episode);
        if (in == null) {
            return null;
        }
        StringBuilder level = new StringBuilder();
        for (int i = 0; i < 64; i++) {
            level.append(in.readByte());
        }
        level.append(' ').append(in.readInt()).append(' ').append(in.readInt());
        Device.closeRecord();
        return level.toString();
    }

    static void assertMatches(String expected, String level) {
        // Each '.' becomes [0-4]; everything else, score and moves included, must match exactly.
        assertTrue(level, level.matches(expected.replace(".", "[0-4]")));
    }

    /** The board as drawn: for each cell the kind whose centre colour it shows, or '?'. */
    static String shown(Image frame) {
        List<Integer> centres = new ArrayList<>();
        for (int k = 0; k < 5; k++) {
            // The centre pixel of each of the five stone glyphs in kind order, so the index found
            // is the kind.
            centres.add(colour(bank().stonesScene, k, 0, 13, 13));
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 64; i++) {
            // Cell i is column i % 8 and row i / 8, sampled at its centre below the banner.
            int k = centres.indexOf(pixel(frame, X0 + i % 8 * CELL + 14, ScreenLayout.bannerTop + i / 8 * CELL + 14));
            s.append(k < 0 ? '?' : (char) ('0' + k));
        }
        return s.toString();
    }

    /** The middle of the cell's top edge in either colour of the blinking cursor. */
    static boolean cursorAt(Image frame, int x, int y) {
        // Samples the middle of the cell's top edge; either frame of HUD row 1 counts, because the
        // cursor blinks.
        int c = pixel(frame, X0 + x * CELL + 14, ScreenLayout.bannerTop + y * CELL);
        GlyphSet hud = bank().hudScene;
        return c == colour(hud, 1, 0, 14, 0) || c == colour(hud, 1, 1, 14, 0);
    }

    static int colour(GlyphSet sheet, int row, int frame, int x, int y) {
        // Draws the glyph alone at 0,0 on a fresh screen-sized image and reads one pixel of it.
        Image image = Image.createImage(240, 320);
        sheet.drawGlyph(image.getGraphics(), row, frame, 0, 0, 0);
        return pixel(image, x, y);
    }

    static int pixel(Image image, int x, int y) {
        return area(image, y, 1)[x];
    }

    static int[] area(Image frame, int y, int h) {
        int[] rgb = new int[240 * h];
        // Rows y to y + h - 1 at the full width of 240.
        frame.getRGB(rgb, 0, 240, 0, y, 240, h);
        return rgb;
    }

    /** The strip between the panel and the board. */
    static int[] gap(Image frame) {
        // Rows 40 up to the banner top, where the board begins.
        return area(frame, 40, ScreenLayout.bannerTop - 40);
    }

    /** Whether within a second something shows in the gap: the "+N" rising out of the board. */
    static boolean rises(Image before) throws Exception {
        boolean rose = false;
        // Renders every 20 ms for one second and reports whether the gap in any of those frames
        // differed from the one in before.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            rose |= !Arrays.equals(gap(before), gap(GameRunner.render()));
        }
        return rose;
    }
}
