/*
 * Holds a base command set in items and a list of group commands with one selected index, and
 * paints the menu bar for the host level. The counting and collecting methods combine items with
 * the selected group's buckets. The select methods move selected around the list in a circle,
 * skipping groups not visible in host. paint draws the background and idle overlays, then either
 * the camera view (mode 1) or the selected group's name with markers on both sides. drawItem
 * scrolls a name wider than the focus sprite's shiftRange and sets BitmapFont.phase before
 * drawing; the enabled flag and tick counter are static and shared by all menus.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemMenu {

    // display mode (1 - camera view)
    public int mode = 0;
    public LevelManager host;
    public int spacing = 0;
    /**
     * Index into groups, or -1 for none; like any int field it starts at 0, so code that indexes
     * groups needs at least one group added.
     */
    public int selected;
    public Command items;
    /**
     * Each element is a Command; methods cast on read.
     */
    private Vector groups;
    /**
     * Horizontal pixel offset of a scrolling name; each drawItem call decreases it, and it wraps
     * once the name has passed.
     */
    private int scroll = 0;
    public int hover = -1;
    public int lastHit = -1;
    /**
     * Static, so enable and disable affect every menu.
     */
    private static boolean enabled = true;
    /**
     * Static counter shared by all menus, changed only through resetTicks and addTicks.
     */
    private static int ticks = 0;

    public ItemMenu(LevelManager p) {
        host = p;
        groups = new Vector();
        items = new Command();
    }

    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void resetTicks() {
        ticks = 0;
    }

    public static void addTicks(int a) {
        ticks += a;
    }

    public static int getTicks() {
        return ticks;
    }

    public final void resetScroll() {
        scroll = 0;
    }

    /**
     * Sum of the base bucket and, when a group is selected and groups exist, that group's bucket
     * of the same type.
     */
    public final int countItems(int TypeX) {
        int res = items.bucketSize(TypeX);

        if (selected > -1 && groups.size() > 0) {
            res += ((Command) groups.elementAt(selected)).bucketSize(TypeX);
        }
        return res;
    }

    public final int countGroupItems(int TypeX) {
        int res = 0;

        if (selected > -1 && groups.size() > 0) {
            res += ((Command) groups.elementAt(selected)).bucketSize(TypeX);
        }
        return res;
    }

    public final int countBase(int TypeX) {
        return items.bucketSize(TypeX);
    }

    /**
     * Group entries come first and base entries are appended in order; with no selection only the
     * base entries are returned.
     */
    public final Vector collectItems(int TypeX) {
        Vector res;
        if (groups.size() > 0 && selected >= 0) {
            res = ((Command) groups.elementAt(selected)).copyBucket(TypeX);
        } else {
            res = new Vector();
        }

        for (int ix = 0; ix < items.bucketSize(TypeX); ix++) {
            res.addElement(items.get(TypeX, ix));
        }
        return res;
    }

    public final Vector collectBase(int TypeX) {
        Vector res;

        res = new Vector();

        for (int ix = 0; ix < items.bucketSize(TypeX); ix++) {
            res.addElement(items.get(TypeX, ix));
        }
        return res;
    }

    /**
     * Returns a copy of the selected group's bucket, or an empty Vector when there are no groups.
     */
    public final Vector collectGroup(int TypeX) {
        Vector res;

        if (groups.size() > 0) {
            res = ((Command) groups.elementAt(selected)).copyBucket(TypeX);
        } else {
            res = new Vector();
        }

        return res;
    }

    /**
     * Returns the new group count. selected starts at 0, so the reset below only fires after
     * clearGroups has set it to -1.
     */
    public final int addGroup(Command group) {
        groups.addElement(group);

        // select the first group once one exists
        if (selected == -1) {
            selected = 0;
        }

        return groups.size();
    }

    public final Command groupAt(int index) {
        // An index at or past the end gives null.
        if (index < groups.size()) {
            return (Command) groups.elementAt(index);
        }
        return null;
    }

    public final int groupCount() {
        return groups.size();
    }

    /**
     * Empties groups and marks no selection; the next addGroup selects index 0 again.
     */
    public final void clearGroups() {
        groups.removeAllElements();
        selected = -1;
    }

    /**
     * Walks forward from the current group, wrapping to 0, and selects the first visible one; the
     * current group itself is not retested. Returns false, leaving selected unchanged, when no
     * other group is visible. Example: three groups, selected 2, only group 0 visible: next
     * becomes 3, wraps to 0, and selected becomes 0.
     */
    public final boolean selectNext() {
        if (selected < 0 || groups.size() == 0) {
            return false;
        }

        int next = selected;

        while (true) {
            next++;

            if (next >= groups.size()) {
                next = 0;
            }
            // Arriving back at the start means a full loop found nothing.
            if (next == selected) {
                break;
            }

            if (((Command) groups.elementAt(next)).isVisibleIn(host)) {
                selected = next;
                return true;
            }
        }
        return false;
    }

    /**
     * Mirror of selectNext: walks backwards and wraps to the last group.
     */
    public final boolean selectPrevious() {
        if (selected < 0 || groups.size() == 0) {
            return false;
        }

        int prev = selected;

        while (true) {
            prev--;

            if (prev < 0) {
                prev = groups.size() - 1;
            }
            if (prev == selected) {
                break;
            }

            if (((Command) groups.elementAt(prev)).isVisibleIn(host)) {
                selected = prev;
                return true;
            }
        }

        return false;
    }

    /**
     * Searches backwards from the current group, wrapping to the last, for the nearest enabled one.
     */
    public final boolean stepBack() {
        // Same search as selectPrevious; returns false, leaving selected unchanged, when no other
        // group is visible.
        if (selected < 0 || groups.size() == 0) {
            return false;
        }

        int prev = selected;

        while (true) {
            prev--;

            if (prev < 0) {
                prev = groups.size() - 1;
            }
            if (prev == selected) {
                break;
            }

            if (((Command) groups.elementAt(prev)).isVisibleIn(host)) {
                selected = prev;
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the scroll and normalises the selection: -1 becomes 0, an index past the end becomes
     * none, and a hidden current group moves on to the next visible one.
     */
    public final void resetSelection() {
        // reset scroll
        scroll = 0;

        if (selected < 0) {
            selected = 0;
        }

        // With no groups, 0 >= 0 holds, so an empty menu always ends with selected -1.
        if (selected >= groups.size()) {
            selected = -1; // no selection

            return;
        }

        if (!((Command) groups.elementAt(selected)).isVisibleIn(host)) {
            // activate next item
            if (!selectNext()) {
                selected = -1; // no selection
            }
        }
    }

    /**
     * Draws resources glyph 0 as background and idle overlays 4 and 5 when their states are set,
     * then one of the two modes. The non-camera branch expects focusSprite to be set and selected
     * to index an existing group.
     */
    public final void paint(Graphics sc) {
        host.resources.drawGlyph(sc, 0, 0, 0, 0, 0);

        if (GameCore.firstIdleState != -1) {
            host.resources.drawGlyph(sc, 4, GameCore.firstIdleFrame, 0, 0, 0);
        }
        if (GameCore.secondIdleState != -1) {
            host.resources.drawGlyph(sc, 5, GameCore.secondIdleFrame, 0, 0, 0);
        }

        // Camera mode fits the focus sprite to the camera's text height and copies its frame, left
        // edge and inner width into the camera before the camera paints.
        if (mode == 1) {
            if (host.focusSprite != null) {
                host.focusSprite.fitHeight(host.camera.textHeight, 1);
                host.focusSprite.paint(sc);
                host.focusSprite.paintContent(sc);
                host.camera.setFrame(host.focusSprite.frame);
                host.camera.posX = host.focusSprite.left + host.focusSprite.marginLeft;
                // Inner width is maxWidth minus both margins.
                host.camera.boxWidth = (host.focusSprite.maxWidth - host.focusSprite.marginLeft) - host.focusSprite.marginRight;
            }

            if (Cutscene.isIdle()) {
                host.camera.paint(sc);
            }
        } else {
            host.focusSprite.paint(sc);
            host.focusSprite.paintContent(sc);

            int nameIndex = ((Command) groups.elementAt(selected)).layerIndex;
            int namew;

            // Blocking groups take their name from host.getText; other groups name a line of
            // host.game's loaded lines.
            if (((Command) groups.elementAt(selected)).blocking) {
                namew = host.game.textWidth(host.getText(nameIndex));
            } else {
                namew = host.game.lineWidth(nameIndex);
            }

            int th = host.game.glyphs.lineHeight;
            int sh = host.resources.tileHeight(1, 0);
            // Centres the strip glyph of height sh on the text row, 50 pixels above the screen
            // bottom. Example: sh 30 and th 14 give y = height - 50 - 8.
            int y = Device.getScreenHeight() - 50 -(sh-th)/2;
            host.resources.drawGlyph(sc, 1, /*image frame*/0, 0, y, 0);

            /// draw item name -- scroll if too long
            drawItem(sc, GameCore.getScreenWidth() / 2 + ((GameCore.choiceIndex) >> 10), Device.getScreenHeight() - 50, (Command) groups.elementAt(selected), 1, true, namew);

            // Marker spacing uses the name width capped at shiftRange, the same width as the clip
            // window drawItem uses for long names.
            int shiftX = namew;
            if (namew > host.focusSprite.shiftRange)
            {
                shiftX = host.focusSprite.shiftRange;
            }

            // While either action lock is set, the side markers are not drawn.
            if (GameCore.actionLockA != -1 || GameCore.actionLockB != -1) {
                return;
            }
            int mw=2;
            // Each marker sits mw pixels outside its side of the name, and frameBudget shifted
            // right by 10 bits pushes the two apart. Example: screen width 240, shiftX 100,
            // frameBudget 0: left marker at 68, right marker at 172.
            host.resources.drawGlyph(sc, 2, /*image frame*/0, (GameCore.getScreenWidth() - shiftX) / 2 - mw - ((LevelManager.frameBudget) >> 10), y+sh/2, 0);
            host.resources.drawGlyph(sc, 3, /*image frame*/0, GameCore.getScreenWidth() / 2 + shiftX / 2 + mw + ((LevelManager.frameBudget) >> 10), y+sh/2, 0);
        }
    }

    /**
     * Draws a group name at x, y with alignment ofs, scrolling it inside a centred clip shiftRange
     * wide when it is wider than that and no action lock is set. paint passes ofs 1, which is
     * Graphics.HCENTER.
     */
    private void drawItem(Graphics sc, int x, int y, Command c, int ofs, boolean invert, int namew) {
        // save clip
        int ax = sc.getClipX();
        int ay = sc.getClipY();
        int aw = sc.getClipWidth();
        int ah = sc.getClipHeight();

        // check if we have to scroll 'namew' is bigger then max allowed width
        if ((GameCore.actionLockA == -1) && (GameCore.actionLockB == -1)) {
            if (host.focusSprite.shiftRange > 0 && namew > host.focusSprite.shiftRange) {
                // activate clip
                sc.setClip(GameCore.getScreenWidth() / 2 - host.focusSprite.shiftRange / 2, 0,
                        host.focusSprite.shiftRange, Device.getScreenHeight());

                if (invert == true) {
                    // scroll speed scaled by percent, between 1 and 4
                    int sft = 0;
                    // Example: frameDelta 60 gives 240 / 100 = 2 pixels per call, while values
                    // from 1 to 24 round down to 0 and are raised to 1 below.
                    if (GameCore.getInstance().frameDelta >= 100) {
                        sft = 4;
                    } else if (GameCore.getInstance().frameDelta <= 0) {
                        sft = 1;
                    } else {
                        sft = (4 * GameCore.getInstance().frameDelta) / 100;
                    }

                    if (sft < 1) {
                        sft = 1;
                    }

                    scroll -= sft;
                    // Once the name has moved left by more than its own width, scroll jumps to
                    // shiftRange so the name re-enters from the right edge of the window.
                    if (-scroll > namew) {
                        scroll = host.focusSprite.shiftRange;
                    }

                    x += scroll;  // add scroll offset to x
                }
            }
        }

        // -- draw string
        if (invert == true) {
            // invert picks which focusSprite value becomes the shared font phase for this draw.
            BitmapFont.phase = host.focusSprite.zOrder;
        } else {
            BitmapFont.phase = host.focusSprite.frame;
        }
            if (c.blocking) {
                host.game.drawText(sc, host.getText(c.layerIndex), x, y, ofs);
            } else {
                host.game.drawLine(sc, c.layerIndex, x, y, ofs);
            }

        // The clip is restored under the width test alone; when an action lock skipped setClip,
        // restoring the saved values leaves the clip as it was.
        if (host.focusSprite.shiftRange > 0 && namew > host.focusSprite.shiftRange) {
            sc.setClip(ax, ay, aw, ah);// reset clip rect
        }
    }
}
