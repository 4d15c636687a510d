/*
 * Lays out one rectangular screen element and paints it. configure turns absolute or
 * Units.percentOf values into a layout box. fitHeight then picks the draw bounds, and paint and
 * paintContent draw inside those bounds as a sprite tile, tiling, a fill, a gradient, or a border
 * built from sprite tiles 0 to 7. Static fields run a menu transition on GameCore.menuSheet that
 * all instances share. updateTransition advances it each tick, and when it finishes it either
 * hands pendingTarget to the match-3 game or runs pendingData on the main scene.
 */
import javax.microedition.lcdui.Graphics;

public final class Cutscene {

    /**
     * The integer division runs before the shift. Width 240 gives 8 << 10 = 8192 times
     * Device.getScale(). Width 176 truncates to 10, giving 10240.
     */
    public static final int screenScale = (1920 / GameCore.getScreenWidth() << 10) * Device.getScale();
    /**
     * This counter is shared by every instance. It holds the current frame of menuSheet sequence 6
     * or 7, and kind 1 painting uses it as the frame to draw.
     */
    public static int frameCounter;
    /**
     * While true, sequence 7 plays, isIdle reports false and kind 1 paints the tile after
     * tileIndex.
     */
    public static boolean transitioning;
    /**
     * This soft key goes to Match3Game.handleSoftKey when a transition ends while the game state
     * is 4.
     */
    public static int pendingTarget;
    /**
     * This command data is executed on mainScene when a transition ends in any game state other
     * than 4.
     */
    public static int[] pendingData;

    /**
     * Selects paint's style: 1 is a single tile, 2 is tiling, 3 is a solid fill, and 4 and 5 call
     * the two DrawUtil gradient fills. Any other value paints nothing.
     */
    private int kind;

    /**
     * configure packs this with DrawUtil.packColor. Kind 3 fills with it, and kinds 4 and 5 use it
     * as the first gradient colour, paired with borderColor.
     */
    private int fillColor;

    private int borderColor;

    /**
     * Holds Graphics anchor bits from alignH and alignV. Only kind 1 painting reads them, to
     * offset the tile inside the draw box.
     */
    private int alignFlags;

    private int tileIndex;

    /**
     * Chooses paintContent's border: 1 draws top and bottom rows, 2 draws side columns and 3 draws
     * a full frame. Other values draw nothing.
     */
    private int drawMode;

    /**
     * Holds Graphics anchor bits from horizontalAnchor and verticalAnchor. A value outside 0 to 2
     * adds no bit for that axis.
     */
    public int anchorFlags;

    /**
     * left, top, maxWidth and maxHeight form the layout box in pixels. Its size runs from left or
     * top to the screen edge, minus the right or bottom margin.
     */
    public int left;

    public int top;

    public int maxWidth;

    public int maxHeight;

    public int marginLeft;

    public int marginRight;

    public int paddingTop;

    public int paddingBottom;

    /**
     * These are the bounds used for painting. Only fitHeight sets them, through setBounds or
     * restoreBounds, so they stay zero until it has been called.
     */
    private int drawX;

    public int drawY;

    private int drawWidth;

    public int drawHeight;

    public int frame = 0;

    /**
     * -2 takes the height of sprite frame 12, -1 takes the parent font's line height, and 0 takes
     * sizeValue.
     */
    private int sizeMode = 0;

    private int sizeValue = 0;

    public GlyphSet sprite = null;

    private int alpha;

    public BitmapFont parent = null;

    public int zOrder;

    /**
     * The widest a menu label may be before it scrolls inside a band of this width.
     */
    public int shiftRange;

    public int opacity;

    /**
     * When false, fitHeight ignores its arguments and paints over the whole layout box.
     */
    private boolean scrollable;

    /**
     * A single save slot, filled by saveClipAndSet and put back by restoreClip. Each save must be
     * restored before the next save.
     */
    private int savedClipX;
    private int savedClipY;
    private int savedClipWidth;
    private int savedClipHeight;

    /**
     * Gives the height of one unit for fitHeight mode 0. It falls back to 0 when the sprite or
     * parent font is missing, which leaves only the padding.
     */
    private int resolveSize() {
        int size = 0;

        switch (sizeMode) {
            case -2: // height of the sprite's frame 12
                if (sprite != null && sprite.getFrameCount(12) > 0) {
                    size = sprite.tileHeight(12, 0);
                }
                break;
            case -1: // line height of the parent font
                if (parent != null && parent.glyphs != null) {
                    size = parent.glyphs.lineHeight;
                }
                break;
            default: // explicit value stored in sizeValue
                size = sizeValue;
                break;
        }

        return size;
    }

    private void setBounds(int newX, int newY, int newWidth, int newHeight) {
        drawX = newX;
        drawY = newY;
        drawWidth = newWidth;
        drawHeight = newHeight;
    }

    private void restoreBounds() {
        drawX = left;
        drawY = top;
        drawWidth = maxWidth;
        drawHeight = maxHeight;
    }

    /**
     * Call this before fitHeight and painting. It sets the layout box, padding, anchors, colours
     * and size mode, but leaves the draw bounds alone. A mode argument of 0 takes its value as
     * pixels. Any other mode runs the value through Units.percentOf with the matching screen
     * dimension.
     */
    public final void configure(int left, int leftMode, int rightMargin,
                                      int rightMode, int top, int topMode,
                                      int bottomMargin, int bottomMode,
                                      int marginLeft, int marginRight,
                                      int paddingTop, int paddingBottom,
                                      int horizontalAnchor, int verticalAnchor,
                                      int drawMode,
                                      int extra1, int extra2, int extra3,
                                      int kind,
                                      int fillRed, int fillGreen, int fillBlue,
                                      int borderRed, int borderGreen, int borderBlue,
                                      int alignH, int alignV,
                                      int tileIndex,
                                      int scrollFlag,
                                      int extra4,
                                      int sizeArg,
                                      int frame) {

        // --- horizontal start position ---
        if (leftMode == 0) {
            this.left = left;
        } else {
            this.left = Units.percentOf(left, GameCore.getScreenWidth());
        }

        // --- width ---
        if (rightMode == 0) {
            // Width is measured from the resolved left edge. For example, left 10 and rightMargin
            // 20 on a 240-wide screen give maxWidth 210.
            maxWidth = GameCore.getScreenWidth() - this.left - rightMargin;
        } else {
            maxWidth = GameCore.getScreenWidth() - this.left - Units.percentOf(rightMargin, GameCore.getScreenWidth());
        }

        // --- vertical start position ---
        if (topMode == 0) {
            this.top = top;
        } else {
            this.top = Units.percentOf(top, Device.getScreenHeight());
        }

        // --- height ---
        if (bottomMode == 0) {
            maxHeight = Device.getScreenHeight() - this.top - bottomMargin;
        } else {
            maxHeight = Device.getScreenHeight() - this.top - Units.percentOf(bottomMargin, Device.getScreenHeight());
        }

        this.marginLeft = marginLeft;
        this.marginRight = marginRight;
        this.paddingTop = paddingTop;
        this.paddingBottom = paddingBottom;

        // --- build the anchor bitmask ---
        anchorFlags = 0;

        switch (horizontalAnchor) {
            case 0:
                anchorFlags |= Graphics.HCENTER;
                break;
            case 1:
                anchorFlags |= Graphics.LEFT;
                break;
            case 2:
                anchorFlags |= Graphics.RIGHT;
                break;
        }

        switch (verticalAnchor) {
            case 0:
                anchorFlags |= Graphics.VCENTER;
                break;
            case 1:
                anchorFlags |= Graphics.TOP;
                break;
            case 2:
                anchorFlags |= Graphics.BOTTOM;
                break;
        }

        // --- height resolution ---
        if (sizeArg != -2 && sizeArg != -1) {
            sizeMode = 0;
            sizeValue = sizeArg;
        } else {
            sizeMode = sizeArg;
        }

        this.frame = frame;
        shiftRange = extra1;
        this.drawMode = drawMode;

        // --- alignment flags ---
        switch (alignH) {
            case 0:
                alignFlags = Graphics.HCENTER;
                break;
            case 1:
                alignFlags = Graphics.LEFT;
                break;
            case 2:
                alignFlags = Graphics.RIGHT;
                break;
        }

        switch (alignV) {
            case 0:
                alignFlags |= Graphics.VCENTER;
                break;
            case 1:
                alignFlags |= Graphics.TOP;
                break;
            case 2:
                alignFlags |= Graphics.BOTTOM;
                break;
        }

        this.kind = kind;
        fillColor = DrawUtil.packColor(fillRed, fillGreen, fillBlue);
        borderColor = DrawUtil.packColor(borderRed, borderGreen, borderBlue);
        this.tileIndex = tileIndex;
        scrollable = scrollFlag != 0;
    }

    /**
     * While idle, sequence 6 steps and is parked on its last frame when nextFrame yields 0. While
     * transitioning, sequence 7 plays. When it yields 0, the transition ends and the counter is
     * parked on that same last frame, which isIdle compares against.
     */
    public static void updateTransition() {
        // With no menu sheet nothing animates, and isIdle reports idle whenever no transition is
        // flagged.
        if (GameCore.menuSheet == null) {
            return;
        }

        // --- advance the frame counter ---
        if (!transitioning) {
            frameCounter = GameCore.menuSheet.nextFrame(6, frameCounter, 0);
            if (frameCounter == 0) {
                frameCounter = GameCore.menuSheet.getFrameCount(6) - 1;
                return;
            }
        } else {
            frameCounter = GameCore.menuSheet.nextFrame(7, frameCounter, 0);
            if (frameCounter == 0) {
                transitioning = false;
                frameCounter = GameCore.menuSheet.getFrameCount(6) - 1;

                // In game state 4 the finished transition goes to the match-3 game's soft key
                // handler, and pendingData is not run.
                if (GameCore.getGameState() == 4) {
                    Match3Game.instance.handleSoftKey(pendingTarget);
                    return;
                }

                // --- apply the pending data ---
                GameCore.getInstance().executeCommand(GameCore.getInstance().mainScene, pendingData);
                GameCore.getInstance().runCommands(GameCore.getInstance().mainScene);
            }
        }
    }

    public static boolean isIdle() {
        if (transitioning) {
            return false;
        }
        // Being idle takes both no transition and the counter parked on sequence 6's last frame.
        // For example, with 10 frames in sequence 6 the counter must equal 9.
        if (GameCore.menuSheet == null || frameCounter == GameCore.menuSheet.getFrameCount(6) - 1) {
            return true;
        }
        return false;
    }

    /**
     * Draws according to kind inside the bounds set by fitHeight. A null sprite paints nothing,
     * even for kinds 3 to 5, which do not draw from it.
     */
    public final void paint(javax.microedition.lcdui.Graphics g) {
        if (sprite == null) {
            return;
        }

        int x = drawX;
        int y = drawY;

        switch (kind) {

            case 1: {
                // --- draw a single animated sprite tile ---
                if (tileIndex < 0) {
                    break;
                }
                // The tile is placed at the anchor point inside the box. For example, with HCENTER
                // and drawWidth 100, x moves 50 right of drawX.
                if ((alignFlags & Graphics.HCENTER) != 0) {
                    x += drawWidth >> 1;
                } else if ((alignFlags & Graphics.RIGHT) != 0) {
                    x += drawWidth;
                }
                if ((alignFlags & Graphics.VCENTER) != 0) {
                    y += drawHeight >> 1;
                } else if ((alignFlags & Graphics.BOTTOM) != 0) {
                    y += drawHeight;
                }
                int tile = tileIndex;
                // During a transition the tile after tileIndex is drawn, still at frameCounter.
                if (transitioning) {
                    tile++;
                }
                sprite.drawFrame(g, tile, frameCounter, alpha, x, y, 0);
                break;
            }

            case 3: { // SOLID_FILL
                g.setColor(fillColor);
                g.fillRect(drawX, drawY, drawWidth, drawHeight);
                break;
            }

            case 2: { // TILED
                // The loops can start tiles up to the far edge, so clipping to the box keeps the
                // last row and column from spilling outside it.
                saveClipAndSet(g);
                if (tileIndex >= 0) {
                    int stepX = sprite.tileWidth(tileIndex, 0);
                    int stepY = sprite.tileHeight(tileIndex, 0);
                    // The loops use <=, so a tile may start exactly on the far edge. For example,
                    // width 100 with step 32 starts tiles at offsets 0, 32, 64 and 96.
                    for (int row = y; row <= y + drawHeight; row += stepY) {
                        for (int col = x; col <= x + drawWidth; col += stepX) {
                            sprite.drawFrame(g, tileIndex, 0, alpha, col, row, 0);
                        }
                    }
                }
                restoreClip(g);
                break;
            }

            case 4: {
                DrawUtil.fillVerticalGradient(g, drawX, drawY, drawWidth, drawHeight, fillColor, borderColor);
                break;
            }

            case 5: {
                DrawUtil.fillHorizontalGradient(g, drawX, drawY, drawWidth, drawHeight, fillColor, borderColor);
                break;
            }
        }
    }

    /**
     * Draws the drawMode border over what paint drew. There is no null check here, so drawModes 1
     * to 3 need a sprite.
     */
    public final void paintContent(javax.microedition.lcdui.Graphics g) {
        switch (drawMode) {
            case 1:
                paintTopBottomTiles(g);
                break;
            case 2:
                paintSideTiles(g);
                break;
            case 3:
                paintFrame(g);
                break;
        }
    }

    /**
     * Stacks tile 3 down drawX and tile 4 down drawX + drawWidth. Each column runs until pos
     * reaches one tile past the bottom, and the clip trims the excess.
     */
    private void paintSideTiles(javax.microedition.lcdui.Graphics g) {
        saveClipAndSet(g);

        int tileH;

        // --- left edge column ---
        if ((tileH = sprite.tileHeight(3, 0)) > 0) {
            int x = drawX;
            int y = drawY;
            int bottom = drawY + drawHeight;
            for (int pos = y; pos < bottom + tileH; pos += tileH) {
                sprite.drawFrame(g, 3, 0, alpha, x, pos, 0);
            }
        }

        // --- right edge column ---
        if ((tileH = sprite.tileHeight(4, 0)) > 0) {
            int x = drawX + drawWidth;
            int y = drawY;
            int bottom = drawY + drawHeight;
            for (int pos = y; pos < bottom + tileH; pos += tileH) {
                sprite.drawFrame(g, 4, 0, alpha, x, pos, 0);
            }
        }

        restoreClip(g);
    }

    /**
     * Rows of tile 1 along drawY and tile 6 along drawY + drawHeight run until pos reaches one
     * tile past the right edge, and the clip trims the excess.
     */
    private void paintTopBottomTiles(javax.microedition.lcdui.Graphics g) {
        saveClipAndSet(g);

        int tileW;

        // --- top row ---
        if ((tileW = sprite.tileWidth(1, 0)) > 0) {
            int x = drawX;
            int y = drawY;
            int right = drawX + drawWidth;
            for (int pos = x; pos < right + tileW; pos += tileW) {
                sprite.drawFrame(g, 1, 0, alpha, pos, y, 0);
            }
        }

        // --- bottom row ---
        if ((tileW = sprite.tileWidth(6, 0)) > 0) {
            int x = drawX;
            int y = drawY + drawHeight;
            int right = drawX + drawWidth;
            for (int pos = x; pos < right + tileW; pos += tileW) {
                sprite.drawFrame(g, 6, 0, alpha, pos, y, 0);
            }
        }

        restoreClip(g);
    }

    /**
     * Builds a frame from sprite tiles: 0, 2, 5 and 7 are the corners, 1 and 6 the top and bottom
     * edges, 3 and 4 the left and right edges. Each edge run starts after its first corner. Unlike
     * the other border painters, no clip is set here.
     */
    private void paintFrame(javax.microedition.lcdui.Graphics g) {
        int x;
        int y;

        // --- four corners ---
        sprite.drawFrame(g, 0, 0, alpha, drawX, drawY, 0); // top-left
        sprite.drawFrame(g, 2, 0, alpha, drawX + drawWidth, drawY, 0); // top-right
        sprite.drawFrame(g, 5, 0, alpha, drawX, drawY + drawHeight, 0); // bottom-left
        sprite.drawFrame(g, 7, 0, alpha, drawX + drawWidth, drawY + drawHeight, 0); // bottom-right

        int topLeftWidth = sprite.tileWidth(0, 0);
        int topRightWidth = sprite.tileWidth(2, 0);
        int topStep;

        // --- top edge ---
        if ((topStep = sprite.tileWidth(1, 0)) > 0) {
            x = drawX + topLeftWidth;
            y = drawY;
            // For example, with drawX 0, drawWidth 100, corner widths 10 and 10 and step 16, limit
            // is 80. Tiles then start at 10, 26, 42, 58, 74 and 90.
            int limit = drawX + drawWidth - topLeftWidth - topRightWidth;
            for (int pos = x; pos < limit + topStep; pos += topStep) {
                sprite.drawFrame(g, 1, 0, alpha, pos, y, 0);
            }
        }

        int bottomLeftWidth = sprite.tileWidth(5, 0);
        int bottomRightWidth = sprite.tileWidth(7, 0);
        int bottomStep;

        // --- bottom edge ---
        if ((bottomStep = sprite.tileWidth(6, 0)) > 0) {
            x = drawX + bottomLeftWidth;
            y = drawY + drawHeight;
            int limit = drawX + drawWidth - bottomLeftWidth - bottomRightWidth;
            for (int pos = x; pos < limit + bottomStep; pos += bottomStep) {
                sprite.drawFrame(g, 6, 0, alpha, pos, y, 0);
            }
        }

        int topLeftHeight = sprite.tileHeight(0, 0);
        int bottomLeftHeight = sprite.tileHeight(5, 0);
        int leftStep;

        // --- left edge ---
        if ((leftStep = sprite.tileHeight(3, 0)) > 0) {
            x = drawX;
            y = drawY + topLeftHeight;
            int limit = drawY + drawHeight - topLeftHeight - bottomLeftHeight;
            for (int pos = y; pos < limit + leftStep; pos += leftStep) {
                sprite.drawFrame(g, 3, 0, alpha, x, pos, 0);
            }
        }

        int topRightHeight = sprite.tileHeight(2, 0);
        int bottomRightHeight = sprite.tileHeight(7, 0);
        int rightStep;

        // --- right edge ---
        if ((rightStep = sprite.tileHeight(4, 0)) > 0) {
            x = drawX + drawWidth;
            y = drawY + topRightHeight;
            int limit = drawY + drawHeight - topRightHeight - bottomRightHeight;
            for (int pos = y; pos < limit + rightStep; pos += rightStep) {
                sprite.drawFrame(g, 4, 0, alpha, x, pos, 0);
            }
        }
    }

    /**
     * Mode 0 treats value as a count of resolveSize units and mode 1 as pixels; any other mode
     * gives 0. Both paddings are added, the result is capped at maxHeight, and the box is centred
     * vertically. For example, a unit of 12 times 3, plus 4 and 4 of padding, gives 44. With
     * maxHeight 100 that places drawY at top + 28.
     */
    public final void fitHeight(int value, int mode) {
        if (scrollable) {
            int size = 0;

            switch (mode) {
                case 0:
                    size = resolveSize() * value;
                    break;
                case 1:
                    size = value;
                    break;
            }

            if ((size += paddingTop + paddingBottom) > maxHeight) {
                size = maxHeight;
            }

            // The shift applies after the subtraction, so this is (maxHeight - size) / 2, rounded
            // down.
            int offsetY = maxHeight - size >> 1;
            setBounds(left, top + offsetY, maxWidth, size);
        } else {
            restoreBounds();
        }
    }

    private void saveClipAndSet(javax.microedition.lcdui.Graphics g) {
        savedClipX = g.getClipX();
        savedClipY = g.getClipY();
        savedClipWidth = g.getClipWidth();
        savedClipHeight = g.getClipHeight();
        g.setClip(drawX, drawY, drawWidth, drawHeight);
    }

    private void restoreClip(javax.microedition.lcdui.Graphics g) {
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }
}
