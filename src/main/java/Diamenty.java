import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: on the first start it creates the Device canvas and the game, shows the canvas and
 * starts the loop.
 */
public final class Diamenty extends MIDlet {

    private Device device;

    protected void startApp() {
        // startApp runs again after every pause. Only the first call builds the canvas, the game
        // and the loop thread.
        if (device == null) {
            device = new Device(this);
            GameCore.createInstance(this, device.getWidth());
            Device.running = true;
            new Thread(device).start();
        }
        Display.getDisplay(this).setCurrent(device);
    }

    protected void pauseApp() {
        GameCore.getInstance().pause();
    }

    protected void destroyApp(boolean unconditional) {
        // The loop sees this, stops the sounds and calls notifyDestroyed itself.
        Device.running = false;
    }
}
