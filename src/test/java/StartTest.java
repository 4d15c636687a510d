/*
 * Starts one game from an empty temporary home and checks it from boot to the main menu, with
 * JUnit running the tests in name order on that shared session. Before the start, boot writes a
 * second slideshow sheet (ss1.sai index and ss1.sgs picture) into the test class directory. Test a
 * looks for that sheet's colour on screen and then deletes both files. It also renders the loading
 * backdrop off screen to see its bar change. Later tests answer the first-run language and sound
 * questions, slide the menu, and restart the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start, the first-run questions, the main menu carousel and the second start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /**
     * The same home is reused by the restart in test d, so saved settings carry over.
     */
    static File home;

    static File secondSheet, secondPicture;

    @BeforeClass
    public static void boot() throws Exception {
        home = Files.createTempDirectory("diamenty").toFile();
        // A second slideshow sheet of one row, one 1x1 frame in a colour of its own.
        File classes = new File(StartTest.class.getResource("StartTest.class").toURI()).getParentFile();
        secondSheet = new File(classes, "ss1.sai");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(secondSheet))) {
            // Written in the index layout that MakeArt.save produces: three zero header shorts and
            // a row count of 1, then a frame count of 1 and one frame at x 0, y 0, size 1 by 1,
            // offset 0, 0.
            for (int value : new int[] {0, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0}) {
                out.writeShort(value);
            }
        }
        BufferedImage picture = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        // A colour chosen so test a can tell this frame apart on screen.
        picture.setRGB(0, 0, 0x123456);
        secondPicture = new File(classes, "ss1.sgs");
        ImageIO.write(picture, "png", secondPicture);
        // Test a deletes both files as soon as the frame has been seen; deleteOnExit covers runs
        // where it never is.
        secondSheet.deleteOnExit();
        secondPicture.deleteOnExit();
        GameRunner.start(home);
    }

    @Test
    public void a_loadingScreenAndSlideshowEndByThemselves() throws Exception {
        // Either state ends this first wait.
        GameRunner.waitFor("the slideshow", () -> GameCore.getGameState() == 2 || GameCore.getGameState() == 3);
        int[] center = new int[1];
        GameRunner.waitFor("the second sheet's first row", () -> {
            // Samples the screen centre, (120, 160) of 240 by 320, and masks off the alpha byte
            // before comparing colours.
            GameRunner.render().getRGB(center, 0, 1, 120, 160, 1, 1);
            return GameCore.getGameState() == 2 && (center[0] & 0xFFFFFF) == 0x123456;
        });
        secondSheet.delete();
        secondPicture.delete();
        GameRunner.waitFor("the loading screen and its logo", () -> GameCore.backdrop != null && GameCore.backdrop.logo != null);
        GameRunner.waitFor("the language list", () -> GameCore.getGameState() == 3 && GameRunner.layer() == 6);
        // The backdrop is drawn into a separate 240 by 320 image, so the game's own screen is not
        // touched.
        Image image = Image.createImage(240, 320);
        GameCore.backdrop.loading = true;
        GameCore.backdrop.reset();
        GameCore.backdrop.render(image.getGraphics());
        int[] empty = new int[1];
        // The pixel at (60, 260) is read before and after three advance() calls; the test passes
        // only if it changed.
        image.getRGB(empty, 0, 1, 60, 260, 1, 1);
        GameCore.backdrop.advance();
        GameCore.backdrop.advance();
        GameCore.backdrop.advance();
        GameCore.backdrop.render(image.getGraphics());
        int[] filled = new int[1];
        image.getRGB(filled, 0, 1, 60, 260, 1, 1);
        // loading is turned off again before the assertion, so a failure does not leave the
        // backdrop stuck in loading mode.
        GameCore.backdrop.loading = false;
        assertTrue(empty[0] != filled[0]);
    }

    @Test
    public void b_firstRunPicksALanguageThenAsksForSound() throws Exception {
        LevelManager scene = GameCore.getInstance().mainScene;
        // The language list has exactly two entries, English first.
        assertEquals(2, scene.currentLayer.groupCount());
        assertEquals("English", scene.getText(0));
        assertEquals("Polski", scene.getText(1));
        GameRunner.press(GameRunner.RIGHT);
        GameRunner.waitFor("the next language", () -> scene.currentLayer.selected == 1 && GameRunner.settled());
        GameRunner.press(GameRunner.FIRE);
        // The sound question appears only where the device supports sound.
        if (Device.isSoundSupported()) {
            GameRunner.waitFor("the sound question", () -> GameRunner.layer() == 8 && GameRunner.settled());
            // A Polish word here shows the choice of Polski already took effect.
            assertEquals("Graj", GameCore.getInstance().dialogScript.getLine(0));
            GameRunner.press(GameRunner.SOFT_RIGHT);
        }
        GameRunner.waitFor("the main menu", () -> GameRunner.layer() == 1 && GameCore.getGameState() == 3);
        // After left soft key skipped the question, or on a device without sound, both effects
        // level and volume are expected to be 0.
        assertEquals(0, GameCore.effectsLevel);
        assertEquals(0, Device.getVolume());
        GameRunner.render();
    }

    @Test
    public void c_mainMenuSlidesToTheNextItemAndFireRunsIt() throws Exception {
        ItemMenu menu = GameCore.getInstance().mainScene.currentLayer;
        assertEquals(0, menu.selected);
        GameRunner.press(GameRunner.RIGHT);
        // Right after the key, before the slide settles, at least one of the two action locks is
        // set.
        assertTrue(GameCore.actionLockA != -1 || GameCore.actionLockB != -1);
        GameRunner.waitFor("the slide", GameRunner::settled);
        assertEquals(1, menu.selected);
        GameRunner.render();
        // A step back from the last item lands on the nearest shown one before it (Extras is hidden).
        menu.selected = menu.groupCount() - 1;
        assertTrue(menu.stepBack());
        // With six groups, for example, selected goes from 5 to 3, passing over the hidden item at
        // 4.
        assertEquals(menu.groupCount() - 3, menu.selected);
        // Selection is put back on the second item so fire opens layer 4.
        menu.selected = 1;
        GameRunner.open(GameRunner.FIRE, 4);
    }

    @Test
    public void d_secondStartSkipsTheLanguageList() throws Exception {
        // The string names the layer the restart reaches: 8 if sound is supported, because the
        // sound question comes again, and 1 otherwise, but never 6, the language list.
        String layer = GameRunner.startAgain(home);
        assertEquals(Device.isSoundSupported() ? "layer 8" : "layer 1", layer);
    }
}
