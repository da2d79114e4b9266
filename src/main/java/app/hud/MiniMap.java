/*
 * Draws a map overview in two forms and lets the player jump the main view to one of nine map
 * cells. A small always-drawn inset sits near the bottom of the screen, and an enlarged 3×3 grid
 * with a border and a viewport rectangle is drawn while mode is OPENING. The static layout values
 * are filled in over repeated updateLayout calls during staged loading, and resetUpdateStep
 * rewinds that sequence. init opens the grid and takes key focus through GuiManager. isActive maps
 * keys to cells, recentres the MapView and places the cursor, and dispose closes the grid and
 * hands focus back to the previous component.
 */
package app.hud;

import javax.microedition.lcdui.Graphics;

import actor.MapView;
import app.game.CursorSprite;
import app.game.GameController;
import app.game.ScreenManager;
import core.GameCanvas;

public final class MiniMap
        extends Widget {

    /**
     * ON_HOLD shows only the small inset. OPENING also draws the enlarged grid and makes isActive
     * respond to keys.
     */
    private int mode = ON_HOLD;
    private static int margin = 50;
    private static int scaleX = 3;
    private static int scaleY = 3;
    /**
     * These static initializers call MapView.getInstance() when the class loads, so a MapView must
     * already exist by then. updateLayout recomputes them at step 0.
     */
    private static int miniWidth = MapView.getInstance().worldWidth * scaleX;
    private static int miniHeight = MapView.getInstance().worldHeight * scaleY;
    private static int cellHeight = miniHeight / 3;
    private static int cellWidth = miniWidth / 3;
    private static int largeMarkerHeight = MapView.getInstance().viewHeight >> 2;
    private static int largeMarkerWidth;
    private static int topBandHeight;
    private static int topBandWidth;
    private static int leftBandHeight;
    private static int leftBandWidth;
    private static int bottomBandHeight;
    private static int bottomBandWidth;
    private static int rightBandHeight;
    private static int rightBandWidth;
    private static int topBandX;
    private static int leftBandY;
    private static int leftBandX;
    private static int topBandY;
    private static int bottomBandX;
    private static int bottomBandY;
    private static int rightBandX;
    private static int rightBandY;
    private static int viewportX;
    private static int viewportY;
    private MapView mapView;
    private int selectedIndex;
    private static int miniX;
    private static int miniY;
    private static int smallMarkerWidth;
    private static int smallMarkerHeight;
    private static int miniInnerWidth;
    private static int miniInnerHeight;
    private static int updateStep = 0;
    private static final int IDX_SC = 0;
    private static final int OPENING = 1;
    private static final int ON_HOLD = 0;
    private static final int LINE_WIDTH = 1;

    private static int viewportColor = 0xFFCC00;

    /**
     * Must run before a new loading pass. Otherwise updateLayout stays at step 10 and returns true
     * at once with the old band positions.
     */
    public static void resetUpdateStep() {
        updateStep = 0;
    }

    /**
     * Advances one step per call and returns false until step 10, where it sets the band layout
     * and returns true without incrementing. Steps 1 to 9 do nothing, so finishing takes 11 calls.
     * For example, with worldWidth 30 and scaleX 3, miniWidth is 90 and cellWidth is 30.
     */
    public static boolean updateLayout() {
        switch (updateStep) {
            case 0: {
                miniWidth = MapView.getInstance().worldWidth * scaleX;
                miniHeight = MapView.getInstance().worldHeight * scaleY;
                cellHeight = MapView.getInstance().worldHeight * scaleY / 3;
                cellWidth = MapView.getInstance().worldWidth * scaleX / 3;
                largeMarkerHeight = MapView.getInstance().viewHeight * scaleY / MapView.tileHeight;
                largeMarkerWidth = MapView.getInstance().viewWidth * scaleX / MapView.tileWidth;
                miniInnerWidth = MapView.getInstance().worldWidth;
                miniInnerHeight = MapView.getInstance().worldHeight;
                smallMarkerWidth = MapView.getInstance().viewWidth >> 4;
                smallMarkerHeight = MapView.getInstance().viewHeight >> 4;
            }
            break;
            // The border bands wrap the enlarged map starting at x 20. For example, with miniWidth
            // 90, topBandWidth is 94 and rightBandX is 20 + 2 + 90 = 112. The map itself starts
            // inside the bands at viewportX 22 and viewportY 2.
            case 10: {
                topBandX = 20;
                leftBandY = 0;
                topBandWidth = miniWidth + 2 + 2;
                topBandHeight = 2;
                leftBandX = 20;
                topBandY = 0;
                leftBandWidth = 2;
                leftBandHeight = miniHeight + 2 + 2;
                bottomBandX = topBandX;
                bottomBandY = (topBandY + topBandHeight + miniHeight);
                bottomBandWidth = miniWidth + 2 + 2;
                bottomBandHeight = 2;
                rightBandX = (leftBandX + leftBandWidth + miniWidth);
                rightBandY = topBandY;
                rightBandWidth = 2;
                rightBandHeight = miniHeight + 2 + 2;
                viewportX = topBandX + leftBandWidth;
                viewportY = topBandY + topBandHeight;
            }
            return true;
        }
        updateStep++;
        return false;
    }

    public final void updateTiming() {
        super.updateTiming();
    }

    /**
     * Responds only in OPENING mode; otherwise it returns false. The cell keys store selectedIndex
     * 1 to 9, while the first two keys store IDX_SC and just close the grid without moving the
     * view.
     */
    public final boolean isActive(int keys) {
        boolean handled = false;
        switch (mode) {
            case OPENING:
                if ((keys & 1) == 1 && GameCanvas.isKeyDown(512)) {
                    handled = true;
                    selectedIndex = IDX_SC;   
                    dispose();
                } else if ((keys & 1) == 1 && GameCanvas.isKeyDown(268435456)) {
                    handled = true;
                    selectedIndex = IDX_SC;
                    dispose();
                } else if ((keys & 1) == 1 && GameCanvas.isKeyDown(1024)) {
                    handled = true;
                    selectedIndex = 1;
                } else if ((keys & 1) == 1 && GameCanvas.isKeyDown(2048)) {
                    handled = true;
                    selectedIndex = 2;
                } else if ((keys & 1) == 1 && GameCanvas.isKeyDown(4096)) {
                    handled = true;
                    selectedIndex = 3;
                } else if ((keys & 1) == 1 && GameCanvas.isKeyDown(8192)) {
                    handled = true;
                    selectedIndex = 4;
                } else if ((keys & 1) == 1 && GameCanvas.isKeyDown(16384)) {
                    handled = true;
                    selectedIndex = 5;
                } else if ((keys & 1) == 1 && GameCanvas.isKeyDown(32768)) {
                    handled = true;
                    selectedIndex = 6;
                } else if ((keys & 1) == 1 && GameCanvas.isKeyDown(65536)) {
                    handled = true;
                    selectedIndex = 7;
                } else if ((keys & 1) == 1 && GameCanvas.isKeyDown(131072)) {
                    handled = true;
                    selectedIndex = 8;
                } else if ((keys & 1) == 1 && GameCanvas.isKeyDown(262144)) {
                    handled = true;
                    selectedIndex = 9;
                } else if ((keys & 1) == 1 && GameCanvas.isKeyDown(16)) {
                    // This key closes the grid only when nothing is selected. If something is
                    // selected, the key stays unhandled and false is returned.
                    if (GameController.selection.size() <= 0 && GameController.selectedUnit.selected == false) {
                        dispose();// close menu if no selection
                        handled = true;
                        selectedIndex = -1;
                    }
                }
        }

        if (!handled) {
            return false;
        }

        GuiManager.log(4, "Minimap Selected Index: " + selectedIndex);

        // Index 0 and -1 skip recentring. Example with worldWidth 30, tileWidth 16, viewWidth 240
        // and index 6: minimapPos 5 gives col 2 and row 1, targetColPixels is 20 tiles, and px =
        // 20*16 + 80 - 120 = 280. The view centre is then 400, which is the middle of the third
        // column (320 to 480).
        if (handled && selectedIndex > 0) {
            //Change Viewport
            final int minimapPos = selectedIndex - 1;
            // Cell 6 gives minimapPos 5, which is column 2, row 1.
            final int col = minimapPos % 3;
            final int row = minimapPos / 3;
            final int targetColPixels = col * (MapView.getInstance().worldWidth / 3);
            final int targetRowPixels = row * (MapView.getInstance().worldHeight / 3);
            // Following of the selection is cleared first so the chosen view is not overridden by
            // the follow target.
            GameController.clearFollowSelected();
            int px = targetColPixels * MapView.tileWidth + ((MapView.getInstance().worldWidth * MapView.tileWidth / 3) >> 1) - (mapView.viewWidth >> 1);
            int py = targetRowPixels * MapView.tileHeight + ((MapView.getInstance().worldHeight * MapView.tileHeight / 3) >> 1) - (mapView.viewHeight >> 1);


            mapView.setOrigin(px, py);
            mapView.centerAt(px + (mapView.viewWidth >> 1), py + (mapView.viewHeight >> 1));

            // The cursor is placed at MapView's focus point relative to the view origin, which
            // gives screen coordinates.
            CursorSprite.instance.setPosition(MapView.focusX - MapView.viewX, MapView.focusY - MapView.viewY);
            CursorSprite.setState((byte) 2);
            GuiManager.log(4, "Setting viewport x: " + px + ",y: " + py);
            dispose();
        }
        return handled;
    }

    /**
     * The small inset and its position marker are drawn in every mode, and the border, enlarged
     * map, grid and large marker only in OPENING mode.
     */
    public final void draw(Graphics g) {
        if (mode == OPENING) {
            g.setColor(0x555555);//TODO adaptable color
            // draw containment
            g.fillRect(topBandX, 0, topBandWidth, topBandHeight); //Top Border
            g.fillRect(bottomBandX, bottomBandY, bottomBandWidth, bottomBandHeight); //Bottom Border
            g.fillRect(leftBandX, 0, leftBandWidth, leftBandHeight); //Left Border
            g.fillRect(rightBandX, rightBandY, rightBandWidth, rightBandHeight); //Right Border
        }

        // update minimap segments
        if (mode == OPENING) {
            mapView.draw(g, viewportX, viewportY, scaleY, MapView.tileHeight);
        }

        // draw generic minimap
        g.setColor(0x000000);
        // The black fill is one pixel larger on every side than the inset, which leaves a frame
        // around it.
        g.fillRect(miniX - 1, miniY - 1, miniInnerWidth + 2, miniInnerHeight + 2);
        mapView.draw(g, miniX, miniY);

        // draw segmented minimap
        if (mode == OPENING) {

            g.setColor(0x666666); //TODO make adaptable color?
            final int gridDivisionV = 3;
            final int gridDivisionH = 3;
            // Starting at 1 draws only the two inner dividers for each direction, since the outer
            // edges are the bands.
            for (int i = 1; i < gridDivisionV; ++i) {
                final int x = viewportX + i * cellWidth;
                g.drawLine(x, viewportY, x, viewportY + miniHeight);
            }
            for (int i = 1; i < gridDivisionH; ++i) {
                final int y = viewportY + i * MapView.getInstance().worldHeight * scaleY / gridDivisionH;
                g.drawLine(viewportX, y, viewportX + miniWidth, y);
            }

            for (int row = 0; row < gridDivisionH; ++row) {
                for (int col = 0; col < gridDivisionV; ++col) {
                    // Segments are numbered 1 to 9 row by row, matching the selectedIndex values
                    // in isActive, and each image is placed at its cell's far (col+1, row+1)
                    // corner.
                    final int segment = row * gridDivisionV + col + 1;
                    final int x = viewportX + (col + 1) * cellWidth;
                    final int y = viewportY + (row + 1) * cellHeight;
                    g.drawImage(((ScreenManager) GameCanvas.engine).loadImage("mm" + segment),x,y,40);
                }
            }

            if (mapView != null) {
                g.setClip(viewportX - 1, viewportY - 1, miniWidth + 2, miniHeight + 2);
                g.setColor(viewportColor);
                // The view origin in pixels is converted to enlarged-map pixels by scaling with
                // scale over tile size. For example, viewX 320 with scaleX 3 and tileWidth 16
                // gives 60. The clip keeps the rectangle inside the map and a one-pixel margin.
                final int markerY = MapView.viewY * scaleY / MapView.tileHeight - LINE_WIDTH;
                final int markerX = MapView.viewX * scaleX / MapView.tileWidth - LINE_WIDTH;
                g.drawRect(viewportX + markerX, viewportY + markerY, largeMarkerWidth + LINE_WIDTH, largeMarkerHeight + LINE_WIDTH);
            }
        }

        // CUR POS
        if (mapView != null) {
            // The clip limits the small marker to the inset, and it is reset to the full screen
            // afterwards so that later drawing is not cut.
            g.setClip(miniX - 1, miniY - 1, miniInnerWidth + LINE_WIDTH, miniInnerHeight + LINE_WIDTH);
            g.setColor(viewportColor);
            // Same scale as smallMarkerWidth, one pixel per 16 screen pixels.
            g.drawRect(miniX + (MapView.viewX >> 4) - LINE_WIDTH, miniY + (MapView.viewY >> 4) - LINE_WIDTH, smallMarkerWidth, smallMarkerHeight);
            g.setClip(0, 0, GuiManager.screenWidth, GuiManager.screenHeight);
        }
    }

    /**
     * miniY is measured from the bottom of the screen, so the inset follows the screen height.
     * margin is static, so this also changes it for every instance.
     */
    public MiniMap(MapView mapView) {
        this.mapView = mapView;

        // calc layout
        margin = 45;
        miniX = 131;
        miniY = GuiManager.screenHeight - margin;
        x = 20;
        y = 0;
    }

    public final void onAnchorChanged(Anchor anchor) {
    }

    /**
     * setActiveComponent is called only when focus is not already here. That keeps
     * previousComponent from being overwritten with this widget, which would leave dispose nothing
     * to return to.
     */
    public final void init() {
        // minimap graphical update
        mode = OPENING;

        if (GuiManager.getInstance() != null && GuiManager.getInstance().activeComponent != this) {
            GuiManager.getInstance().setActiveComponent(this);
        }
    }

    /**
     * This has no effect unless the grid is open, so calling it repeatedly or while on hold
     * changes nothing. needsRedraw is set so the area under the closed grid gets repainted.
     */
    public final void dispose() {
        switch (mode) {
            case OPENING:
                mode = ON_HOLD;
                mapView.setOverviewOpen(false);
                GuiManager.getInstance().restorePreviousComponent();//restore
                MapView.getInstance().needsRedraw = true;
        }
    }
}
