/*
 * Callback through which a widget passes its anchor to each registered listener.
 */
package app.hud;

public interface EventListener {

    public void onAnchorChanged(Anchor anchor);
}
