/*
Screen layout constants.

All positions are derived from the screen width (laid out for a width of 320).
 */
public final class ScreenLayout {

    /**
     * Anchored to the right edge, so the full width difference is applied; the other values are
     * centred and use half of it.
     */
    public static final int panelRight = 225 - (320 - GameCore.getScreenWidth());
    public static final int panelLeft = 33 - (320 - GameCore.getScreenWidth()) / 2;
    /**
     * The vertical position also depends on the screen width, because the layout scales from the
     * 320-wide design.
     */
    public static final int panelTop = 31 - (320 - GameCore.getScreenWidth()) / 2;

    public static final int buttonLeft = 134 - (320 - GameCore.getScreenWidth()) / 2;
    public static final int buttonRight = 145 - (320 - GameCore.getScreenWidth()) / 2;

    public static final int bannerTop = 91 - (320 - GameCore.getScreenWidth()) / 2;
    public static final int bannerRight = 177 - (320 - GameCore.getScreenWidth()) / 2;
    public static final int bannerLeft = 37 - (320 - GameCore.getScreenWidth()) / 2;

    public static final int statusBarRight = 267 - (320 - GameCore.getScreenWidth()) / 2;

}
