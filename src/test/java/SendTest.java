/*
 * Drives one game session through score submission against a ResultsServer child process, which
 * appends accepted scores to a results file in a temporary home. JUnit runs the tests in name
 * order, and they share the game, the server and the file. Each test therefore begins on the
 * screen the previous one left: the name dialog stays open from b through d, the typed name
 * carries into e and into a later start, and g stops the server. SendOfflineTest reuses the jad
 * and openTable helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sending a score table to the results server (the stand-in, started here) under a name
 * typed by multi-tap.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SendTest {

    /**
     * home holds the JAD copy and the results file; results is the file the server appends one
     * line to per accepted submission.
     */
    static File home, results;
    /**
     * The server process runs for the whole class; g stops it early to force a failed send.
     */
    static Process server;

    @BeforeClass
    public static void boot() throws Exception {
        home = Files.createTempDirectory("diamenty").toFile();
        results = new File(home, "results.txt");
        int port;
        // Binding port 0 lets the system pick a free port; the socket is closed at once so the
        // server can bind that same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Runs the single-file server source with the java launcher; stderr is merged so the one
        // reader below sees all output.
        server = new ProcessBuilder("java", "stubs/ResultsServer.java", "" + port, results.getPath())
                .redirectErrorStream(true).start();
        // Blocks until the server prints its first line, which ResultsServer does only after
        // server.start(), so the game cannot send before the port listens.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // The game reads its submission address from this JAD property, which points it at the
        // chosen port.
        String jad = jad(home, "Results-Server: http://localhost:" + port + "/results");
        GameRunner.startToMenu(home, jad);
    }

    /** A copy of the built JAD with one property line replaced. */
    static String jad(File home, String line) throws Exception {
        // The key is the text up to and including the first colon, so "ONLINE: No" gives
        // "ONLINE:"; every line starting with it is replaced and the rest are copied as they are.
        // If no line matches, the copy equals the built JAD, because the new line is never
        // appended.
        String key = line.substring(0, line.indexOf(':') + 1);
        List<String> lines = new ArrayList<>();
        // The path is relative to the working directory, so the build must already have produced
        // the JAD.
        for (String l : Files.readAllLines(new File("target/Diamenty.jad").toPath())) {
            lines.add(l.startsWith(key) ? line : l);
        }
        File jad = new File(home, "Diamenty.jad");
        Files.write(jad.toPath(), lines);
        return jad.getPath();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    /** From the main menu to the diamond table (layer 13). */
    static void openTable() throws Exception {
        // Each RIGHT waits for its slide to settle before the next key, then fire opens layer 3
        // and, from it, the table on layer 13.
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.waitFor("the slide", GameRunner::settled);
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.waitFor("the slide", GameRunner::settled);
        GameRunner.open(GameRunner.FIRE, 3);
        GameRunner.open(GameRunner.FIRE, 13);
    }

    /**
     * Left soft key brings up layer 19, the question before sending; fire answers it, and game
     * state 6 is the name dialog.
     */
    static void openDialog() throws Exception {
        GameRunner.open(GameRunner.SOFT_LEFT, 19);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor("the name dialog", () -> GameCore.getGameState() == 6);
    }

    /** Accepts the name and tells the layers shown until the answer, sampled every millisecond. */
    static String accept() throws Exception {
        // The key is held down through the whole wait and released only after an answer layer
        // appears, so the sampling below sees every layer shown while sending.
        GameRunner.device().keyPressed(GameRunner.SOFT_LEFT);
        StringBuilder seen = new StringBuilder();
        GameRunner.waitFor("an answer", () -> {
            // Layers are counted only while the game state is 3; other states give -1 and are
            // never recorded.
            int layer = GameCore.getGameState() == 3 ? GameRunner.layer() : -1;
            // A layer is appended only when it differs from the last one recorded. Samples 16, 16,
            // 16, 15 therefore give " 16 15", which says nothing about how long each layer stayed.
            if (layer > 0 && !seen.toString().endsWith(" " + layer)) {
                seen.append(" ").append(layer);
            }
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
            }
            // Tests d and e expect 15 after a successful send, and g expects 17 when the server is
            // gone.
            return layer == 15 || layer == 17;
        });
        GameRunner.device().keyReleased(GameRunner.SOFT_LEFT);
        // Waiting for the box to settle lets the next test start from a still screen.
        GameRunner.waitFor("the box", GameRunner::settled);
        return seen.toString().trim();
    }

    static String text() {
        return GameCore.getInstance().dialog.text;
    }

    @Test
    public void a_tableOffersSendingOnlyWithSomethingToSend() throws Exception {
        openTable();
        assertFalse(GameCore.scoreSubmittable);
        assertEquals(-1, GameCore.getInstance().mainScene.getLayer(13).hover);
        GameRunner.press(GameRunner.SOFT_LEFT);
        assertEquals(13, GameRunner.layer());
        GameRunner.open(GameRunner.SOFT_RIGHT, 3);
        // These counts are exactly what test d later finds in the results file.
        GameCore.diamondCounts = new int[] {1, 2, 3, 0, 0, 6};
        GameRunner.open(GameRunner.FIRE, 13);
        assertTrue(GameCore.scoreSubmittable);
        assertEquals(4, GameCore.getInstance().mainScene.getLayer(13).hover);
    }

    @Test
    public void b_sendingAsksThenOpensTheNameDialogAndBackOnAnEmptyNameLeavesIt() throws Exception {
        // Ends with the dialog open again, which is where test c starts.
        openDialog();
        assertEquals("", text());
        GameRunner.type("2");
        assertEquals("A", text());
        GameRunner.press(GameRunner.CLEAR);
        assertEquals("", text());
        GameRunner.type("2"); // clear ended the letter
        assertEquals("A", text());
        GameRunner.press(GameRunner.CLEAR);
        // With an empty name, left soft key leaves the game in state 6 instead of sending.
        GameRunner.press(GameRunner.SOFT_LEFT);
        assertEquals(6, GameCore.getGameState());
        GameRunner.press(GameRunner.SOFT_RIGHT);
        GameRunner.waitFor("the table", () -> GameCore.getGameState() == 3 && GameRunner.layer() == 13);
        GameRunner.waitFor("the table", GameRunner::settled);
        openDialog();
    }

    @Test
    public void c_multiTap() throws Exception {
        GameRunner.type("22222"); // A B C 2 A within the window
        assertEquals("A", text());
        GameRunner.press(GameRunner.RIGHT); // ends the letter at once
        GameRunner.type("2222"); // the digit follows the letters
        assertEquals("A2", text());
        Thread.sleep(600); // the window is over
        GameRunner.type("20345"); // a new letter, a space, then the length limit (6)
        assertEquals("A2A DG", text());
        // Six clears empty the six-letter name, so test d types into an empty field.
        for (int i = 0; i < 6; i++) {
            GameRunner.press(GameRunner.CLEAR);
        }
    }

    @Test
    public void d_acceptingSendsTheDiamondTable() throws Exception {
        // RIGHT ends the first A at once, so the following "22" makes a new letter B and the name
        // is "AB".
        GameRunner.type("2");
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.type("22");
        assertEquals("AB", text());
        assertEquals("16 15", accept());
        // The fresh results file has this submission as its first line: table name, player and
        // counts joined as ResultsServer writes them.
        assertEquals("DiamondBitch0\tAB\t1,2,3,0,0,6", Files.readAllLines(results.toPath()).get(0));
    }

    @Test
    public void e_theRecordTableIsTable1() throws Exception {
        // Goes back from the answer box to the table, then to the menu, where the high scores are
        // set before moving one item right to the record table.
        GameRunner.open(GameRunner.FIRE, 13);
        GameRunner.open(GameRunner.SOFT_RIGHT, 3);
        GameCore.diamondHighScores = new int[] {100, 0, 7};
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.waitFor("the slide", GameRunner::settled);
        GameRunner.open(GameRunner.FIRE, 13);
        openDialog();
        // The dialog opens with the name accepted last time, so nothing is typed here.
        assertEquals("AB", text());
        assertEquals("16 15", accept());
        // The second line is table 1 with the high score values.
        assertEquals("DiamondBitch1\tAB\t100,0,7", Files.readAllLines(results.toPath()).get(1));
    }

    @Test
    public void f_theNameComesBackOnTheNextStart() throws Exception {
        // startAgain is expected to return the given prefix followed by the name the earlier tests
        // stored.
        assertEquals("name AB", GameRunner.startAgain(home, "name "));
    }

    @Test
    public void g_withTheServerStoppedSendingFails() throws Exception {
        // Waiting for the process to end makes sure nothing is listening any more when the game
        // sends.
        server.destroy();
        server.waitFor();
        GameRunner.open(GameRunner.FIRE, 13);
        openDialog();
        assertEquals("16 17", accept());
    }
}
