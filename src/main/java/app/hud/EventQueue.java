/*
 * Shows game events as a short column of floating icons. enqueue takes an icon from the pool, or
 * creates one, and appends it to the pending list. updateTiming ticks the shown icons, removes an
 * expired one, and moves pending icons into view while few are showing. pushNextItem stacks each
 * new icon above the newest shown one. draw paints the column inside a 67-pixel-wide strip and
 * marks the map area for repaint while icons move. The icon lists are static and shared by every
 * instance, so loadAssets step 0 must run before enqueue.
 */
package app.hud;

import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import actor.GameState;
import actor.MapView;
import app.game.ScreenManager;
import core.GameCanvas;

public final class EventQueue extends Widget {

    public static final short ICON_DIRECTION = FloatingIcon.defaultDirection;

    /**
     * Top-left corner of the icon strip and its height in pixels; the strip width of 67 is written
     * directly in draw and invalidateRegion.
     */
    private int queueX = 1;
    private int queueY = 1;
    private int queueHeight = 36;

    /**
     * Icons on screen, oldest first; pushNextItem appends to the end, so lastElement is always the
     * newest.
     */
    private static Vector activeItems = new Vector();
    /**
     * FIFO of icons waiting to be shown; element 0 is the next to display.
     */
    private static Vector pendingItems = new Vector();
    /**
     * Icons kept for reuse; enqueue takes element 0 before it allocates a new one.
     */
    private static Vector pooledItems = new Vector();

    /**
     * Loading step for loadAssets; resetLoadStage starts it over.
     */
    private static int loadStage = 0;

    private static final int ICON_SIZE = 16;
    /**
     * Vertical step between stacked icons: -(16 + 2) = -18, the icon height plus a 2-pixel gap,
     * placing each new icon above its neighbour.
     */
    private static final int ICON_SPAWN_Y = -(ICON_SIZE + 2);

	/**
	 * Per-call scratch list, so icons are not removed from activeItems while it is being indexed.
	 */
	private Vector expiredItems = new Vector();

    public static void resetLoadStage() {
        loadStage = 0;
    }

    // Loads the HUD resources one step per call; true once the icons are ready
    public static boolean loadAssets() {
        // Stage 0 resets the lists, stage 10 reloads images "e1" to "e6", and stage 20 slices the
        // icon sheet. Every other stage only increments the counter, so 21 calls pass before the
        // first true. Stage 20 returns before the increment, so later calls redo the slicing until
        // resetLoadStage.
        switch (loadStage) {
            case 0:
                activeItems = new Vector();
                pendingItems = new Vector();
                pooledItems = new Vector();
                break;

            case 10:
                for (int i = 0; i < 6; ++i) {
                    ((ScreenManager) GameCanvas.engine).reloadImage(new StringBuffer().append("e").append(i + 1).toString());
                }
                break;

            case 20:
                ((ScreenManager) GameCanvas.engine).reloadImage("ico");
                final Image sheet = ((ScreenManager) GameCanvas.engine).loadImage("ico");
                Graphics g = null;
                Image slice = null;

                // Slice i draws the sheet shifted left by i << 4 = 16 * i pixels into a 16x16
                // image. For example, i = 2 draws at x = -32, so "ico3" holds sheet columns 32 to
                // 47.
                for (int i = 0; i < 6; ++i) {
                    g = (slice = Image.createImage(ICON_SIZE, ICON_SIZE)).getGraphics();
                    g.drawImage(sheet, -(i << 4), 0, Graphics.TOP | Graphics.LEFT);
                    ((ScreenManager) GameCanvas.engine).images.put(new StringBuffer().append("ico").append(i + 1).toString(), slice);
                }
                ((ScreenManager) GameCanvas.engine).evictImage("ico");
                return true;
            default:
                break;
        }

        loadStage++;
        return false;
    }

    public final void updateTiming() {
        expiredItems.removeAllElements();
        boolean anyActive = false;

        // Every icon is ticked, but only the first active icon in list order is checked for phase
        // 2. Later icons cannot expire on the same call, so at most one icon leaves per update.
        for (int idx = 0; idx < activeItems.size(); ++idx) {
            final FloatingIcon icon = (FloatingIcon) activeItems.elementAt(idx);
            icon.tick();
            
            if (!anyActive && icon.isActive()) {
                anyActive = true;
                
                if (icon.phase == 2) {
                    expiredItems.addElement(icon);
                    invalidateRegion();
                }
            }
        }

        // Removal happens after the scan so the index loop above never skips an element.
        for (int idx = 0; idx < expiredItems.size(); ++idx) {
            activeItems.removeElement(expiredItems.elementAt(idx));
        }

        // The size is read after removal. Below three shown icons, one pending icon is pushed per
        // call. At exactly three, one is pushed only if some icon was active. Above three, nothing
        // is pushed. For example, with three shown and the first in phase 2, one is removed, size
        // becomes 2, and the next icon enters.
        final int size = activeItems.size();
        if (size < 3) {
            if (pendingItems.size() > 0) {
                invalidateRegion();
                pushNextItem();
            }
        } else if (anyActive && size == 3 && pendingItems.size() > 0) {
            invalidateRegion();
            pushNextItem();
        }
		
		// Cleared again so the scratch list keeps no icon references between calls.
		expiredItems.removeAllElements();
    }

    /**
     * Moves the head of pendingItems into activeItems, positions it above the newest shown icon,
     * and calls moveUp on every shown icon and on the new one so the column shifts together.
     */
    private void pushNextItem() {
        System.out.println("pushEventFromQueueToDisplay");
        FloatingIcon icon;
        FloatingIcon nearest;

        if (pendingItems.size() > 0 && (icon = (FloatingIcon) pendingItems.elementAt(0)) != null) {

            nearest = null;
            // The isEmpty check comes first, and the catch also covers the list emptying between
            // the check and lastElement.
            try {
                if (!activeItems.isEmpty()) {
                    nearest = (FloatingIcon) activeItems.lastElement();
                }
            } catch (NoSuchElementException e) {
            }

            // If the newest icon is still moving, the new icon copies both its current and target
            // Y minus 18, so the two travel in step. Otherwise setY places it 18 pixels above the
            // newest icon's position. With nothing shown, it starts at queueY - 18 = 1 - 18 = -17.
            if (nearest != null) {
                icon.posX = queueX;
                if (nearest.moving) {
                    icon.posY = nearest.posY + ICON_SPAWN_Y;
                    icon.targetY = nearest.targetY + ICON_SPAWN_Y;
                } else {
                    icon.setY(nearest.posY + ICON_SPAWN_Y);
                }
            } else {
                icon.posX = queueX;
                icon.setY(queueY + ICON_SPAWN_Y);
            }

            FloatingIcon other;
            for (int i = 0; i < activeItems.size(); ++i) {
                other = (FloatingIcon) activeItems.elementAt(i);
                other.moveUp();
            }

            // The display time is stamped here, when the icon enters view, not when it was
            // enqueued.
            icon.startTime = System.currentTimeMillis();
            icon.moveUp();

            activeItems.addElement(icon);
            // removeElement drops the first equal element, which is the head taken above.
            pendingItems.removeElement(icon);
        }

        System.out.println("pushEventFromQueueToDisplay end");
    }

    @Override
    public final void draw(Graphics g) {
        // The events of the last server tick wait in the side's slots. They join the queue once
        // and the slots are emptied, so the next paint does not add them again.
        FloatingIcon.drawSlots();
        FloatingIcon.clearSlots(GameState.getActiveSide());

        // Icons above the strip, at negative Y, are clipped away until moveUp brings them into the
        // visible 67 x 36 area. The clip is restored to the full screen afterwards.
        g.setClip(queueX, queueY, 67, queueHeight);

        boolean hasMoving = false;
        for (int idx = 0; idx < activeItems.size(); ++idx) {
            final FloatingIcon icon = (FloatingIcon) activeItems.elementAt(idx);
            icon.draw(g);
            if (icon.moving && !hasMoving) hasMoving = true;
        }

        g.setClip(0, 0, GuiManager.screenWidth, GuiManager.screenHeight);

        // While any icon is still moving, the strip is invalidated so the next frame repaints it.
        if (hasMoving) {
            invalidateRegion();
        }
    }

    /**
     * Adds the map view offset to the strip's screen rectangle and shifts right by 4, which
     * divides by 16. For example, with viewX = 40 the columns run from (1 + 40) >> 4 = 2 to (1 +
     * 67 + 40) >> 4 = 6.
     */
    private void invalidateRegion() {
        MapView.getInstance().invalidate(
            (queueX + MapView.viewX) >> 4,
            (queueY + MapView.viewY) >> 4,
            (queueX + 67 + MapView.viewX) >> 4,
            (queueY + queueHeight + MapView.viewY) >> 4);
    }

    /**
     * Reused icons get the same arguments through start that a new icon gets through its
     * constructor. Either way, the icon only waits in pendingItems until updateTiming shows it.
     */
    public static void enqueue(int kind, int posX, int posY, int unitIndex, int unitID) {
        FloatingIcon icon = null;

        if (pooledItems.size() > 0) {
            icon = (FloatingIcon) pooledItems.elementAt(0);
            pooledItems.removeElement(icon);
            icon.start(kind, posX, posY, unitIndex, unitID);
        } else {
            icon = new FloatingIcon(kind, posX, posY, unitIndex, unitID);
        }

        if (icon != null) {
            pendingItems.addElement(icon);
        }
    }

    /**
     * Afterwards the static queues are null, so loadAssets step 0 must run before enqueue or
     * updateTiming are used again.
     */
    public final void releaseQueues() {
        activeItems.removeAllElements();
        activeItems = null;

        pendingItems.removeAllElements();
        pendingItems = null;

        pooledItems.removeAllElements();
        pooledItems = null;

        expiredItems.removeAllElements();
        expiredItems = null;
    }
}
