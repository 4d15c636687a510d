/*
 * Starts the game in a fresh home with a JAD copy whose ONLINE line reads No and sets nonzero
 * diamond counts. It then opens the diamond table and checks three things: the submit flag is off,
 * nothing is hovered, and left soft key then fire stay on layer 13.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * With ONLINE: No in the JAD the score table never offers sending.
 */
public class SendOfflineTest {

    @Test
    public void withoutOnlineTheTableNeverOffersSending() throws Exception {
        File home = Files.createTempDirectory("diamenty").toFile();
        GameRunner.startToMenu(home, SendTest.jad(home, "ONLINE: No"));
        GameCore.diamondCounts = new int[] {1, 2, 3, 0, 0, 6};
        SendTest.openTable();
        assertFalse(GameCore.scoreSubmittable);
        assertEquals(-1, GameCore.getInstance().mainScene.getLayer(13).hover);
        GameRunner.press(GameRunner.SOFT_LEFT);
        GameRunner.press(GameRunner.FIRE);
        assertEquals(13, GameRunner.layer());
    }
}
