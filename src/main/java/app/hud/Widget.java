/*
 * Base element of the HUD with empty draw and lifecycle hooks. updateTiming stores the
 * milliseconds elapsed since its previous call, or since construction, in deltaMs. notifyListeners
 * passes the anchor to every registered listener and does nothing while the anchor is null.
 */
package app.hud;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class Widget implements EventListener {

	public long timestamp = System.currentTimeMillis();
	/**
	 * For example, calls at 1000 and 1040 ms leave deltaMs = 40.
	 */
	long deltaMs;

    int x;
    int y;
    int state;

    private Vector listeners = new Vector();

    Anchor anchor;
    int[] slots;
    Widget[] children;

    public void draw(Graphics g) { }

	public boolean isActive(int keys) {
        return true;
	}

    public void updateTiming() {
        long now = System.currentTimeMillis();
        deltaMs = now - timestamp;
        timestamp = now;
    }
    
    public final void notifyListeners() {
        if (anchor != null && listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
				EventListener listener = null;

                listener = (EventListener)listeners.elementAt(i);
                if (listener != null) {
                    listener.onAnchorChanged(anchor);
                }
            }
        }       
    }
    
    public final void addListener(final EventListener listener) {
        // contains compares with equals, so a listener equal to one already registered is ignored
        // and notified only once.
        if (listeners != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public final void clearListeners() {
        if (listeners != null) {
            listeners.removeAllElements();
        }
    }
    
    /**
     * The base widget ignores anchor changes; a subclass overrides this to react.
     */
    public void onAnchorChanged(Anchor anchor) { }

    public void init() { }

    public void unload() { }
    
    public void dispose() { }
}
