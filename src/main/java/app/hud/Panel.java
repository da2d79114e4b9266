/*
 * Base of the HUD panel: subclasses hold an Actor model, item and group lists, and draw numbers
 * through drawText, while the static create and loadAssets hand creation and staged loading to
 * HudRenderer. The base updateTiming only defers to Widget and draw paints nothing.
 */
package app.hud;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import actor.Actor;

public abstract class Panel extends Widget {

    public static final int[] COLORS = { 0xFF0000, 0xFFAA00, 0xFFFF00, 0xFF66 };
    public static int loadStage = 0;

    /**
     * Every panel is a HudRenderer; loadAssets returns the result of HudRenderer.loadStep().
     */
    public static Panel create() {
        return new HudRenderer();
    }

    public static boolean loadAssets() {
        return HudRenderer.loadStep();
    }

    abstract void setModel(Actor model);

    abstract Actor getModel();

    abstract void setItems(Vector items, boolean isGroup);

    abstract void refresh();

    abstract void setGroups(int index, Vector[] filtered);

    public void updateTiming() {
        super.updateTiming();
    }

    public void draw(Graphics g) {
    }

    public abstract void reset();

    public abstract void unload();

    public abstract void layout();

    protected abstract int drawText(Graphics g, int value, int x, int y, String font);
}
