import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless runner (240x320, the built JAD's properties, record
 * stores kept in files under a home folder of the test's own) and drives it by key presses.
 */
public final class GameRunner {

    /**
     * Passed straight to the canvas; digit keys use their characters' codes instead (see type).
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7,
            CLEAR = -8;

    interface Condition {
        boolean holds();
    }

    /**
     * Boots the game; returns once the loop runs. Records live under home/.microemulator.
     */
    static void start(File home, String jad) throws Exception {
        // Set before the emulator starts, so its file record stores go under this home.
        System.setProperty("user.home", home.getAbsolutePath());
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--resizableDevice", "240", "320",
                "--propertiesjad", jad, "Diamenty"});
        waitFor("the game loop", () -> GameCore.getInstance() != null && Device.running);
    }

    static void start(File home) throws Exception {
        start(home, "target/Diamenty.jad");
    }

    /**
     * Boots and answers the first-run questions (the first language, sound on) up to the main menu.
     */
    static void startToMenu(File home) throws Exception {
        startToMenu(home, "target/Diamenty.jad");
    }

    static void startToMenu(File home, String jad) throws Exception {
        start(home, jad);
        // Every first-run question is a menu layer other than 1; FIRE takes the option already
        // selected.
        while (true) {
            waitFor("a menu", () -> GameCore.getGameState() == 3 && layer() > 0 && settled() && ItemMenu.isEnabled());
            if (layer() == 1) {
                return;
            }
            int from = layer();
            press(FIRE);
            // Also ends when the game leaves state 3, as a question may lead straight out of the
            // menu.
            waitFor("leaving layer " + from, () -> layer() != from || GameCore.getGameState() != 3);
        }
    }

    private static Device device;

    static Device device() {
        // Looked up once and kept for the rest of the JVM.
        if (device == null) {
            device = (Device) Display.getDisplay(GameCore.getMidlet()).getCurrent();
        }
        return device;
    }

    /**
     * Presses and releases a key as a player would, leaving the game a few frames for each.
     */
    static void press(int keyCode) throws InterruptedException {
        device().keyPressed(keyCode);
        // About 200 ms per press in all: 70 held down, 130 after release.
        Thread.sleep(70);
        device().keyReleased(keyCode);
        Thread.sleep(130);
    }

    static void type(String digits) throws InterruptedException {
        for (int i = 0; i < digits.length(); i++) {
            // The char widens to its code: '5' is 53, the MIDP code of the 5 key.
            press(digits.charAt(i));
        }
    }

    /**
     * The index of the menu layer shown, or -1.
     */
    static int layer() {
        LevelManager scene = GameCore.getInstance().mainScene;
        // Layers are counted until getLayer returns null.
        for (int i = 0; scene.getLayer(i) != null; i++) {
            if (scene.getLayer(i) == scene.currentLayer) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Goes to a layer with the given key and waits until its opening transition is over.
     */
    static void open(int keyCode, int target) throws InterruptedException {
        press(keyCode);
        waitFor("layer " + target, () -> layer() == target && settled());
    }

    /**
     * True when no menu transition or box opening is running.
     */
    static boolean settled() {
        return !Cutscene.transitioning && Cutscene.isIdle() && GameCore.actionLockA == -1
                && GameCore.actionLockB == -1;
    }

    /**
     * Waits until the condition holds on two looks 100 ms apart, as the game thread changes state
     * in steps.
     */
    static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // The condition must hold now and again 100 ms later; a state true for a single look does
        // not pass.
        while (!condition.holds() || !holdsLater(condition)) {
            if (System.currentTimeMillis() > end) {
                // Layer is reported as -1 when no game exists yet, since layer() needs an
                // instance.
                throw new AssertionError("timed out waiting for " + what + " (state " + GameCore.getGameState()
                        + ", layer " + (GameCore.getInstance() == null ? -1 : layer()) + ")");
            }
            Thread.sleep(20);
        }
    }

    private static boolean holdsLater(Condition condition) throws InterruptedException {
        Thread.sleep(100);
        return condition.holds();
    }

    /**
     * Draws the current frame off screen, as the canvas would.
     */
    static Image render() {
        Image image = Image.createImage(240, 320);
        GameCore.getInstance().render(image.getGraphics());
        return image;
    }

    /**
     * Starts the game again in a JVM of its own with the same home, and tells the first menu layer
     * it shows ("layer N").
     */
    static String startAgain(File home) throws Exception {
        return startAgain(home, "layer ");
    }

    /**
     * The same, telling the last line the second start prints that begins with prefix ("layer N",
     * "name TEXT": the name in the name dialog).
     */
    static String startAgain(File home, String prefix) throws Exception {
        // A fresh JVM runs main below with the same home, so only what the record files hold
        // carries over.
        Process process = new ProcessBuilder("java", "-Djava.awt.headless=true", "-cp",
                System.getProperty("java.class.path"), "GameRunner", home.getAbsolutePath())
                .redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String answer = null;
        // Read to the end before waitFor, so the child never blocks on a full output pipe; the
        // last matching line wins, null if none.
        for (String line; (line = reader.readLine()) != null; ) {
            if (line.startsWith(prefix)) {
                answer = line;
            }
        }
        process.waitFor();
        return answer;
    }

    public static void main(String[] args) throws Exception {
        start(new File(args[0]));
        waitFor("a menu", () -> GameCore.getGameState() == 3 && layer() > 0);
        System.out.println("layer " + layer());
        if (GameCore.getInstance().dialog != null) {
            System.out.println("name " + GameCore.getInstance().dialog.text);
        }
        // Ends the child, which closes its output and ends the read loop in startAgain.
        System.exit(0);
    }
}
