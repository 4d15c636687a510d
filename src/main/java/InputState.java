/**
 * Key state checks for the waiting states of GameCore.
 */
public final class InputState {

    /**
     * True once no key is held.
     */
    public static boolean isFinished() {
        // These are the frame keys, so a key tapped and released since the last frame still counts
        // as down here.
        return Device.getKeys() == 0;
    }
}
