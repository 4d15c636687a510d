import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The match-three game itself.
 */
public final class Match3Game {

    public static Match3Game instance;

    public Match3Game(MIDlet midlet, GlyphSet font, int language, int width, int height) {
        instance = this;
    }

    public final void newGame(int episode) {
    }

    public final void restoreSave(int episode) {
    }

    public static boolean saveExists(int episode) {
        return false;
    }

    public static void loadScores(int mode) {
    }

    public final void resume() {
    }

    public final void pause() {
    }

    public final void tick() {
    }

    public final boolean processInput(int delta) {
        return false;
    }

    public final void render(Graphics g) {
    }

    public final void handleSoftKey(int target) {
    }
}
