/*
 * Loads the game's sprite sets one at a time through a lazily created shared instance, so loading
 * can be spread over several frames. initTotalSteps fixes the step count at 4, or 5 when extras
 * are available. Each loadNextScene call builds the next GlyphSet and advances GameCore.backdrop.
 * currentStep reports progress, and reset and clearScenes release scenes and rewind the step so
 * loading can run again.
 */
import javax.microedition.midlet.MIDlet;

public final class ImageBank {

    private int loadStep;

    private static ImageBank instance;

    public GlyphSet stonesScene;

    public GlyphSet backgroundScene;

    public GlyphSet hudScene;

    public GlyphSet bonusScene;

    public GlyphSet extrasScene;

    public static boolean paused;

    /**
     * Stays -1 until initTotalSteps runs. While it is -1, loadNextScene does nothing, because
     * loadStep 0 is already at least -1.
     */
    public static int totalSteps = -1;

    private ImageBank() {

    }

    public static void pause() {
        paused = true;
    }

    public static void resume() {
        paused = false;
    }

    public static void initTotalSteps() {
        if (totalSteps == -1) {
            if (GameCore.extrasAvailable) {
                totalSteps = 5;
            } else {
                totalSteps = 4;
            }
        }
    }

    public static ImageBank peekInstance() {
        return instance;
    }

    public static ImageBank getInstance() {
        if (instance == null) {
            instance = new ImageBank();
            instance.loadStep = 0;
            GameCore.cursorX = 0;
        }

        return instance;
    }

    public static int getTotalSteps() {
        return totalSteps;
    }

    /**
     * While paused, this returns totalSteps, the same value a finished load reports.
     */
    public final int currentStep() {
        if (paused) {
            return totalSteps;
        }

        return loadStep;
    }

    public final void reset() {
        backgroundScene = null;
        stonesScene = null;
        hudScene = null;
        bonusScene = null;
        extrasScene = null;
        loadStep = 0;
        Device.collectGarbage();
    }

    /**
     * Unlike reset, this keeps hudScene and extrasScene. It clears extrasScene slots 1 to 3 only
     * when GameCore.photoCount is above 0.
     */
    public final void clearScenes() {
        backgroundScene = null;
        stonesScene = null;
        bonusScene = null;
        loadStep = 0;

        if (GameCore.photoCount > 0) {
            for (int i = 1; i < 4; i++) {
                extrasScene.clearSlot(i, 0);
            }
        }

        Device.collectGarbage();
    }

    public static void clearInstance() {
        instance = null;
    }

    /**
     * Each call handles one step, in the order background, stones, hud, bonus, extras. Step 4
     * builds extrasScene only when totalSteps is 5.
     */
    public final void loadNextScene() {

        if (loadStep >= totalSteps) {
            return;
        }

        MIDlet midlet = GameCore.getMidlet();

        switch (loadStep) {
            case 0:
                Device.collectGarbage();
                backgroundScene = new GlyphSet(midlet, "/background.sai", "/background.sgs", GameCore.getScreenWidth(), Device.getScreenHeight(), null, null, Device.isDoubleScale());
                break;

            case 1:
                stonesScene = new GlyphSet(midlet, "/stones.sai", "/stones.sgs", GameCore.getScreenWidth(), Device.getScreenHeight(), null, null, Device.isDoubleScale());
                break;

            case 2:
                hudScene = new GlyphSet(midlet, "/hud.sai", "/hud.sgs", GameCore.getScreenWidth(), Device.getScreenHeight(), null, null, Device.isDoubleScale());
                break;

            case 3:
                bonusScene = new GlyphSet(midlet, "/bonus.sai", "/bonus.sgs", GameCore.getScreenWidth(), Device.getScreenHeight(), null, null, Device.isDoubleScale());
                break;

            case 4:
                if (totalSteps == 5) {
                    this.extrasScene = new GlyphSet(midlet, "/extras.sai", "/extras.sgs", GameCore.getScreenWidth(), Device.getScreenHeight(), null, null, Device.isDoubleScale());
                }
                break;

        }

        loadStep++;
        // A repaint is requested and the thread sleeps 100 ms when the step before the last is
        // reached. With 5 steps that happens right after bonus loads, before extras.
        if (loadStep == totalSteps - 1) {
            Device.requestRepaint();
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
        }

        GameCore.backdrop.advance();
    }
}
