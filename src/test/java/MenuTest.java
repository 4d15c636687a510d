/*
 * Boots the game once into a fresh temporary home, then runs the tests in name order against that
 * one running instance. Each test starts from main-menu layer 1 and returns there, so state left
 * by one test is seen by the next. Keys go in through the runner, and results are read from layer
 * texts, static game fields and records. Test a leaves music off, which test b's Polish label
 * shows, and test g stops the game loop, so it must stay last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Options, help, about, score tables, cheat code, extras and quit, from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    static GameCore game;

    static LevelManager scene;

    @BeforeClass
    public static void boot() throws Exception {
        GameRunner.startToMenu(Files.createTempDirectory("diamenty").toFile());
        game = GameCore.getInstance();
        scene = game.mainScene;
    }

    /** Slides the carousel to the item showing the given label (font line or text entry). */
    static void select(int label) throws InterruptedException {
        // Slides right until the selected group shows the wanted label, waiting for each slide to
        // settle. The label is the group's layerIndex, not its position, and needing more than ten
        // slides fails the test.
        for (int i = 0; scene.currentLayer.groupAt(scene.currentLayer.selected).layerIndex != label; i++) {
            assertTrue("no item " + label, i < 10);
            GameRunner.press(GameRunner.RIGHT);
            GameRunner.waitFor("the slide", GameRunner::settled);
        }
    }

    static void back(int target) throws InterruptedException {
        GameRunner.open(GameRunner.SOFT_RIGHT, target);
    }

    @Test
    public void a_optionsChangeTheirLabelsAtOnceAndAreSaved() throws Exception {
        // Item 1 opens options layer 4, whose labels change on the same key press without a layer
        // change.
        select(1);
        GameRunner.open(GameRunner.FIRE, 4);
        assertEquals("Music: on", scene.getText(13));
        GameRunner.press(GameRunner.FIRE);
        assertEquals("Music: off", scene.getText(13));
        assertFalse(GameCore.musicOn);
        select(11);
        assertEquals("Volume: 3", scene.getText(11));
        // Starting from "Volume: 3", six presses each way are enough to reach "max" and "off", and
        // one step up from off reads 1.
        for (int i = 0; i < 6; i++) {
            GameRunner.press(GameRunner.UP);
        }
        assertEquals("Volume: max", scene.getText(11));
        for (int i = 0; i < 6; i++) {
            GameRunner.press(GameRunner.DOWN);
        }
        assertEquals("Volume: off", scene.getText(11));
        GameRunner.press(GameRunner.UP);
        assertEquals("Volume: 1", scene.getText(11));
        select(14);
        assertEquals("Effects: max", scene.getText(14));
        for (int i = 0; i < 6; i++) {
            GameRunner.press(GameRunner.DOWN);
        }
        assertEquals("Effects: off", scene.getText(14));
        GameRunner.press(GameRunner.UP);
        assertEquals("Effects: 1", scene.getText(14));
        back(1);
        // The values come back from the Settings record as a new start reads them.
        GameCore.musicOn = true;
        Device.setVolume(0);
        GameCore.effectsLevel = 4;
        // Each field is first set away from its saved value, so the asserts prove that command 21
        // reloaded it: music off, volume 20 after the "Volume: 1" setting, and effects 1.
        game.executeCommand(scene, LevelManager.makeArray(21, 0));
        assertFalse(GameCore.musicOn);
        assertEquals(20, Device.getVolume());
        assertEquals(1, GameCore.effectsLevel);
        // A short record keeps what it could read and leaves the rest as it was.
        ByteArrayOutputStream shortRecord = new ByteArrayOutputStream();
        // Only the volume byte is present, so 40 is taken, and musicOn keeps the false left by the
        // reload above.
        shortRecord.write(40);
        Device.writeRecord("Settings", shortRecord);
        game.executeCommand(scene, LevelManager.makeArray(21, 0));
        assertEquals(40, Device.getVolume());
        assertFalse(GameCore.musicOn);
    }

    @Test
    public void b_languageChoiceChangesTheMenuTexts() throws Exception {
        select(1);
        // Options item 7 opens the language list, layer 9, with two entries; sliding right and
        // firing applies the second one and returns to layer 4.
        GameRunner.open(GameRunner.FIRE, 4);
        select(7);
        GameRunner.open(GameRunner.FIRE, 9);
        assertEquals(2, scene.currentLayer.groupCount());
        assertEquals("Polski", scene.getText(1));
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.waitFor("the slide", GameRunner::settled);
        GameRunner.open(GameRunner.FIRE, 4);
        assertEquals("Opcje", game.dialogScript.getLine(1));
        // Music is still off from test a, so the Polish label reads off.
        assertEquals("Muzyka: wy\u0142.", scene.getText(13));
        select(7);
        GameRunner.open(GameRunner.FIRE, 9);
        // Firing at once on the reopened list brings the English texts back.
        GameRunner.open(GameRunner.FIRE, 4);
        assertEquals("Options", game.dialogScript.getLine(1));
        back(1);
    }

    @Test
    public void c_helpAndAboutOpenTextBoxesThatScroll() throws Exception {
        select(3);
        // Item 3 opens help layer 5 in mode 1; its text is taller than its box, so it can scroll.
        GameRunner.open(GameRunner.FIRE, 5);
        assertEquals(1, scene.currentLayer.mode);
        TextScroller box = scene.camera;
        assertTrue(box.textHeight > box.boxHeight);
        GameRunner.render();
        // DOWN is held for half a second to scroll down, and then a single UP press must change
        // the drawn frame.
        device().keyPressed(GameRunner.DOWN);
        Thread.sleep(500);
        device().keyReleased(GameRunner.DOWN);
        int[] before = pixels();
        GameRunner.press(GameRunner.UP);
        assertFalse(java.util.Arrays.equals(before, pixels()));
        back(1);
        select(4);
        // The about text, layer 7, fits inside its box, so it has nothing to scroll.
        GameRunner.open(GameRunner.FIRE, 7);
        assertEquals("DIAMENTY\nversion 1.0.0\n\nDeveloper:\nProgram Developers\n\nPublisher:\nProgram Publishing",
                scene.getText(10));
        assertTrue(scene.camera.textHeight < scene.camera.boxHeight);
        back(1);
    }

    static Device device() {
        return GameRunner.device();
    }

    static int[] pixels() {
        int[] rgb = new int[240 * 320];
        GameRunner.render().getRGB(rgb, 0, 240, 0, 0, 240, 320);
        return rgb;
    }

    @Test
    public void d_scoreTablesShowTheCountsAndResetClearsThem() throws Exception {
        // Index 5 holds the total. The empty DiamentyHS0 record exists only so that the reset can
        // be seen to delete it.
        GameCore.diamondCounts = new int[] {1, 2, 3, 4, 5, 15};
        GameCore.diamondHighScores = new int[] {700, 0, 0};
        Device.writeRecord("DiamentyHS0", new ByteArrayOutputStream());
        select(2);
        // Item 2 opens score tables layer 3; its first item opens text layer 13 with the diamond
        // counts, and its second the best score per episode.
        GameRunner.open(GameRunner.FIRE, 3);
        GameRunner.open(GameRunner.FIRE, 13);
        assertEquals("Red: 1\nGreen: 2\nBlue: 3\nYellow: 4\nPurple: 5\n\nTotal: 15", scene.getText(32));
        back(3);
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.waitFor("the slide", GameRunner::settled);
        GameRunner.open(GameRunner.FIRE, 13);
        assertTrue(scene.getText(32).startsWith("Episode 1\nBest score: 700\n\nEpisode 2"));
        back(3);
        back(1);
        select(1);
        GameRunner.open(GameRunner.FIRE, 4);
        // Options item 8 opens the reset question, layer 10, and the left soft key confirms it and
        // returns to options.
        select(8);
        GameRunner.open(GameRunner.FIRE, 10);
        GameRunner.open(GameRunner.SOFT_LEFT, 4);
        assertEquals(0, GameCore.diamondCounts[5]);
        assertEquals(0, GameCore.diamondHighScores[0]);
        assertNull(Device.openRecord("DiamentyHS0"));
        // Reading the scores back from records also gives 0, so the reset reached storage as well.
        Match3Game.loadScores(1);
        assertEquals(0, GameCore.diamondHighScores[0]);
        back(1);
    }

    @Test
    public void e_cheatCodeTogglesAndAWrongKeyRestartsIt() throws Exception {
        // Digits are sent as key codes equal to their characters. A wrong digit after a correct
        // start restarts the code, so the digits typed after it do not enable the cheat; the full
        // code enables it, and typing it again disables it.
        GameRunner.type("820125220");
        GameRunner.type("5");
        GameRunner.type("39");
        assertFalse(GameCore.cheatEnabled);
        GameRunner.type("82012522039");
        assertTrue(GameCore.cheatEnabled);
        GameRunner.render();
        GameRunner.type("82012522039");
        assertFalse(GameCore.cheatEnabled);
    }

    @Test
    public void f_extrasShowOnlyWhenUnlockedAndWrapThePhotos() throws Exception {
        // While its flag is off, eight slides never land on the extras item, label 5; setting flag
        // 5 makes it reachable.
        for (int i = 0; i < 8; i++) {
            GameRunner.press(GameRunner.RIGHT);
            GameRunner.waitFor("the slide", GameRunner::settled);
            assertTrue(scene.currentLayer.groupAt(scene.currentLayer.selected).layerIndex != 5);
        }
        scene.setFlag(5, true);
        select(5);
        GameRunner.press(GameRunner.FIRE);
        assertTrue(GameCore.photoViewerActive);
        assertEquals(0, GameCore.photoIndex);
        GameRunner.render();
        // The photo index wraps at two: right from 1 goes to 0, and left from 0 goes to 1.
        GameRunner.press(GameRunner.RIGHT);
        assertEquals(1, GameCore.photoIndex);
        GameRunner.press(GameRunner.RIGHT);
        assertEquals(0, GameCore.photoIndex);
        GameRunner.press(GameRunner.LEFT);
        assertEquals(1, GameCore.photoIndex);
        GameRunner.press(GameRunner.SOFT_RIGHT);
        assertFalse(GameCore.photoViewerActive);
    }

    @Test
    public void g_quitLeavesTheProgram() throws Exception {
        // Item 6 opens the quit question, layer 11, and firing confirms it, which stops the game
        // loop for the rest of this run.
        select(6);
        GameRunner.open(GameRunner.FIRE, 11);
        GameRunner.press(GameRunner.FIRE);
        GameRunner.waitFor("the loop to stop", () -> !Device.running);
    }
}
