/*
 * Mutable origin point that a widget hands to its listeners on notification.
 */
package app.hud;

public final class Anchor {

    public int originX;
    public int originY;
}
