/*
 * Adapts the platform to the game through a full-screen canvas whose run loop calls GameCore
 * update and paint about every 33 ms. Key events are folded into bitmasks that are read once per
 * frame. Thin wrappers cover sounds, volume, vibration, single-record stores and application
 * properties. The key callbacks on the event thread and startFrame on the loop thread share the
 * lock on Device.class, so each frame sees one consistent key set. The constructor must run first,
 * because it sets the static instance, MIDlet and screen size that the loop, repaints, vibration
 * and properties rely on.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The platform layer: the full-screen canvas, the keys as a bitmask, the main loop, sounds,
 * volume, vibration, record stores and the application properties.
 */
public final class Device extends Canvas implements Runnable {

    /**
     * Set true before the loop thread starts and false by destroyApp; volatile, so the loop thread
     * sees the change and ends.
     */
    public static volatile boolean running;

    private static final int FRAME_MS = 33;

    private static final int MAX_VOLUME = 100;

    private static final int VOLUME_STEPS = 5;

    private static Device instance;

    private static MIDlet midlet;

    private static int screenHeight;

    private static boolean doubleScale;

    /**
     * heldKeys holds the keys down now; tappedKeys holds every key pressed since the last frame,
     * so a press and release between two frames still reaches one frame; frameKeys is the snapshot
     * the game reads.
     */
    private static int heldKeys;

    private static int tappedKeys;

    private static int frameKeys;

    private static int lastKeyCode;

    private static boolean pressPending;

    private static boolean newPress;

    private static Player[] sounds = new Player[0];

    private static int volume = MAX_VOLUME;

    private static boolean vibrationOn = true;

    private static RecordStore openStore;

    public Device(MIDlet owner) {
        midlet = owner;
        instance = this;
        // Full-screen mode is set before the height is read, so screenHeight is the full-screen
        // size; a width of 480 or more switches to the doubled layout.
        setFullScreenMode(true);
        screenHeight = getHeight();
        doubleScale = getWidth() >= 480;
    }

    public static int getScreenHeight() {
        return screenHeight;
    }

    public static boolean isDoubleScale() {
        return doubleScale;
    }

    public static int getScale() {
        return doubleScale ? 2 : 1;
    }

    /**
     * Only the height follows later size changes; the width-based scale stays as the constructor
     * set it.
     */
    protected void sizeChanged(int w, int h) {
        screenHeight = h;
    }

    // ------------------ keys ------------------

    /**
     * 1 up, 2 down, 4 left, 8 right, 16 fire, 64 left soft key, 128 right soft key, 256 clear;
     * digits, star, pound and any other key give 1024.
     */
    private int keyBit(int keyCode) {
        if (keyCode == -6) {
            return 64;
        }
        if (keyCode == -7) {
            return 128;
        }
        if (keyCode == -8) {
            return 256;
        }
        // Digits, star and pound are sorted out before getGameAction, which on many devices maps
        // digit keys to directions or fire.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return 1024;
        }
        // getGameAction throws IllegalArgumentException for a code that is not a valid key, and
        // such codes fall through to 1024.
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    return 1;
                case DOWN:
                    return 2;
                case LEFT:
                    return 4;
                case RIGHT:
                    return 8;
                case FIRE:
                    return 16;
                default:
                    break;
            }
        } catch (IllegalArgumentException e) {
        }
        return 1024;
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (Device.class) {
            heldKeys |= bit;
            tappedKeys |= bit;
            lastKeyCode = keyCode;
            // Set even when the bit is already held, so a key released and pressed again before
            // the next frame still counts as a new press.
            pressPending = true;
        }
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (Device.class) {
            // Every key without its own bit shares 1024, so releasing any of them clears that bit
            // even while another such key is held.
            heldKeys &= ~bit;
        }
    }

    /**
     * The keys seen by one frame: those held now and those pressed and released since the last.
     */
    private static synchronized void startFrame() {
        // A key pressed and released within one frame is still in tappedKeys, so that frame sees
        // it once; clearing tappedKeys and pressPending starts the collection for the next frame.
        frameKeys = heldKeys | tappedKeys;
        tappedKeys = 0;
        newPress = pressPending;
        pressPending = false;
    }

    public static boolean isKeyDown(int bit) {
        return (frameKeys & bit) != 0;
    }

    public static int getKeys() {
        return frameKeys;
    }

    /**
     * True when a key went down since the last frame.
     */
    public static boolean isNewPress() {
        return newPress;
    }

    public static int getLastKeyCode() {
        return lastKeyCode;
    }

    /**
     * 6..14 are the keys 1..9, 15 the key 0, 18 the pound key and 19 the star key.
     */
    public static int getMappedKeyCode(int index) {
        if (index >= 6 && index <= 14) {
            // For example, index 9 gives KEY_NUM1 + 3, which is the 4 key; 16, 17 and indices
            // outside the listed ones give 0.
            return KEY_NUM1 + index - 6;
        }
        if (index == 15) {
            return KEY_NUM0;
        }
        if (index == 18) {
            return KEY_POUND;
        }
        if (index == 19) {
            return KEY_STAR;
        }
        return 0;
    }

    /**
     * This also drops keys held at this moment, and their bits return only after a new press.
     */
    public static synchronized void clearKeys() {
        heldKeys = 0;
        tappedKeys = 0;
        frameKeys = 0;
        lastKeyCode = 0;
        pressPending = false;
        newPress = false;
    }

    // ------------------ loop ------------------

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // Keys are fixed before update so the whole frame sees one key set; the first update
            // gets a delta near 0.
            startFrame();
            GameCore.getInstance().update((int) (now - last));
            last = now;
            repaint();
            // serviceRepaints waits until the pending paint is done, so the time measured below
            // covers both update and drawing.
            serviceRepaints();
            long spent = System.currentTimeMillis() - now;
            // The loop sleeps out the rest of the frame: 20 ms spent gives a 13 ms sleep, and a
            // frame of 33 ms or more runs the next one at once.
            if (spent < FRAME_MS) {
                try {
                    Thread.sleep(FRAME_MS - spent);
                } catch (InterruptedException e) {
                }
            }
        }
        // Reached once running is false; sounds stop before the MIDlet reports itself destroyed.
        stopSounds();
        midlet.notifyDestroyed();
    }

    protected void paint(Graphics g) {
        // paint may be called before GameCore exists.
        if (GameCore.getInstance() != null) {
            GameCore.getInstance().render(g);
        }
    }

    public static void requestRepaint() {
        if (instance != null) {
            instance.repaint();
        }
    }

    public static void collectGarbage() {
        System.gc();
    }

    // ------------------ sounds ------------------

    /**
     * Type 1 is MIDI, 2 MP3. A missing file or a format the host can't play leaves that sound
     * silent.
     */
    public static void loadSounds(String[] names, int[] types) {
        sounds = new Player[names.length];
        for (int i = 0; i < names.length; i++) {
            try {
                // Names are resource paths from the root, and any type other than 1 is treated as
                // MP3.
                sounds[i] = Manager.createPlayer(Device.class.getResourceAsStream("/" + names[i]),
                        types[i] == 1 ? "audio/midi" : "audio/mpeg");
                // Realizing and prefetching here moves the loading delay out of playSound.
                sounds[i].realize();
                sounds[i].prefetch();
            } catch (Exception e) {
                sounds[i] = null;
            }
        }
    }

    public static boolean isSoundSupported() {
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[i] != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sound 0 is the music and plays only while music is on; the effects play only while the
     * effects level is above 0. A sound that may not play is stopped.
     */
    public static void playSound(int id, boolean loop) {
        if (id < 0 || id >= sounds.length || sounds[id] == null) {
            return;
        }
        try {
            Player player = sounds[id];
            // Stopping first lets playSound also silence a sound that is switched off, such as the
            // music after musicOn is cleared.
            player.stop();
            if (id == 0 ? !GameCore.musicOn : GameCore.effectsLevel <= 0) {
                return;
            }
            player.setMediaTime(0);
            // A loop count of -1 repeats without end.
            player.setLoopCount(loop ? -1 : 1);
            applyVolume(player);
            player.start();
        } catch (Exception e) {
        }
    }

    public static void stopSounds() {
        for (int i = 0; i < sounds.length; i++) {
            try {
                if (sounds[i] != null) {
                    sounds[i].stop();
                }
            } catch (Exception e) {
            }
        }
    }

    // ------------------ volume ------------------

    private static void applyVolume(Player player) {
        // A player without VolumeControl returns null here, and its level is then left as it is.
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume);
        }
    }

    public static int getVolume() {
        return volume;
    }

    public static void setVolume(int value) {
        // The value is clamped to 0..100, the range of VolumeControl.setLevel; for example, 90
        // raised by one step of 20 becomes 100.
        volume = Math.max(getMinVolume(), Math.min(value, MAX_VOLUME));
        for (int i = 0; i < sounds.length; i++) {
            try {
                if (sounds[i] != null) {
                    applyVolume(sounds[i]);
                }
            } catch (Exception e) {
            }
        }
    }

    public static int getMinVolume() {
        return 0;
    }

    public static int getMaxVolume() {
        return MAX_VOLUME;
    }

    public static int getVolumeSteps() {
        return VOLUME_STEPS;
    }

    public static void raiseVolume() {
        setVolume(volume + MAX_VOLUME / VOLUME_STEPS);
    }

    public static void lowerVolume() {
        setVolume(volume - MAX_VOLUME / VOLUME_STEPS);
    }

    /**
     * The top volume is labelled "max" rather than "on".
     */
    public static boolean isMaxLabelShown() {
        return true;
    }

    // ------------------ vibration ------------------

    public static boolean isVibrationOn() {
        return vibrationOn;
    }

    public static void setVibration(boolean on) {
        vibrationOn = on;
    }

    public static boolean isVibrationSupported() {
        // vibrate(0) turns vibration off and returns whether the device can vibrate.
        return Display.getDisplay(midlet).vibrate(0);
    }

    public static void vibrate() {
        if (vibrationOn) {
            // Vibrates for 200 ms, and is skipped while vibration is switched off.
            Display.getDisplay(midlet).vibrate(200);
        }
    }

    // ------------------ record stores ------------------

    /**
     * The first record of the store, or null when there is none. closeRecord closes the store.
     */
    public static DataInputStream openRecord(String name) {
        try {
            // false means a missing store is not created but throws, which ends in null. The store
            // stays open in openStore until closeRecord, so each openRecord needs a closeRecord
            // before the next one.
            openStore = RecordStore.openRecordStore(name, false);
            // Record 1 is the single record that writeRecord keeps.
            return new DataInputStream(new ByteArrayInputStream(openStore.getRecord(1)));
        } catch (Exception e) {
            closeRecord();
            return null;
        }
    }

    public static void closeRecord() {
        try {
            if (openStore != null) {
                openStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
        openStore = null;
    }

    public static void writeRecord(String name, ByteArrayOutputStream bytes) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = bytes.toByteArray();
            // The first addRecord in a new store gets id 1, and afterwards that record is
            // overwritten, so the store holds one record.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    // ------------------ application properties ------------------

    public static String getVersion() {
        // getAppProperty gives null for a property the descriptor does not define.
        return midlet.getAppProperty("MIDlet-Version");
    }

    public static String getDeveloperName() {
        return midlet.getAppProperty("MIDlet-Vendor");
    }

    public static String getPublisherName() {
        return midlet.getAppProperty("Publisher");
    }
}
