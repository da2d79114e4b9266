/*
 * Drives an emulated phone game end to end and reads its state by reflection through the Phone
 * helpers. Small readers at the top fetch static fields of the map view and the game controller,
 * instance fields of the map and of a unit, and the HUD's active component. The single test has to
 * run in order: start the phone, reach the main menu, enter a skirmish, then scroll, use the
 * minimap and follow a unit. Each stage starts from wherever the previous one left the view. Where
 * the game reacts asynchronously, waits poll a condition under a time limit.
 */
package phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.microemu.MIDletBridge;
import org.junit.Test;

/** In a match: the view scrolls with the arrows and 2/4/6/8, the minimap jumps, 7 follows a unit. */
public class ViewTest {

    private static int view(String name) throws Exception {
        return ((Integer) Phone.get("actor.MapView", name)).intValue();
    }

    /**
     * Reads an integer field of the MapView object held in MapView's static instance field, such
     * as the world or view size.
     */
    private static int map(String name) throws Exception {
        return ((Integer) Phone.field(Phone.get("actor.MapView", "instance"), "actor.MapView", name)).intValue();
    }

    private static int unit(Object actor, String name) throws Exception {
        return ((Integer) Phone.field(actor, "actor.Actor", name)).intValue();
    }

    private static boolean flag(String name) throws Exception {
        return ((Boolean) Phone.get("app.game.GameController", name)).booleanValue();
    }

    /**
     * The test expects the minimap class here while it is open, and null once it has closed.
     */
    private static Object minimap() throws Exception {
        return Phone.field(Phone.get("app.hud.GuiManager", "instance"), "app.hud.GuiManager", "activeComponent");
    }

    /** Holds the key until the view has moved dx, dy (signs only) and the cursor with it. */
    private static void scroll(int key, final int dx, final int dy) throws Exception {
        // These snapshots let the wait compare only the sign of each change, so the scroll speed
        // does not matter; a zero sign means that axis must not move.
        final int x = view("viewX"), y = view("viewY"), focusX = view("focusX"), focusY = view("focusY");
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Phone.waitUntil("the view scrolls with key " + key, new Phone.Check() {
            public boolean done() throws Exception {
                return Integer.signum(view("viewX") - x) == dx && Integer.signum(view("viewY") - y) == dy
                        && Integer.signum(view("focusX") - focusX) == dx && Integer.signum(view("focusY") - focusY) == dy;
            }
        }, 8000);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Phone.waitUntil("the release stops it", new Phone.Check() {
            public boolean done() throws Exception {
                // All four scrolling flags must clear before the view is checked for stillness.
                return !(flag("scrollingLeft") || flag("scrollingRight") || flag("scrollingDown") || flag("scrollingUp"));
            }
        }, 3000);
        // A second reading 300 ms later must match, which shows the scroll really stopped and is
        // not just slow.
        int[] still = {view("viewX"), view("viewY")};
        Thread.sleep(300);
        assertEquals(still[0], view("viewX"));
        assertEquals(still[1], view("viewY"));
    }

    @Test
    public void theKeysScrollTheMinimapJumpsAndSevenFollowsAUnit() throws Exception {
        Phone.start();
        assertTrue("main menu", Phone.waitFor(27, 10000));
        assertTrue("skirmish in play", Phone.startSkirmish("plains"));
        // This is the largest view origin: world size shifted left by 4, that is times 16, minus
        // the view size; a width of 64 and a 240 px view give 1024 - 240 = 784.
        int maxX = (map("worldWidth") << 4) - map("viewWidth");
        int maxY = (map("worldHeight") << 4) - map("viewHeight");

        // '2' and UP both give dy -1, '4' moves left, '6' right and DOWN gives dy +1, and each
        // scroll starts where the last one ended.
        scroll(Phone.RIGHT, 1, 0);
        scroll('2', 0, -1);
        scroll('4', -1, 0);
        scroll(Phone.DOWN, 0, 1);
        scroll('6', 1, 0);
        scroll(Phone.UP, 0, -1);
        // at the world's edge the view and the cursor stop
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.LEFT);
        Phone.waitUntil("the view reaches the left edge", new Phone.Check() {
            public boolean done() throws Exception {
                return view("viewX") == 0 && view("focusX") == 0;
            }
        }, 8000);
        // Keeping LEFT held another 300 ms at the edge shows that neither the view nor the cursor
        // goes below zero.
        Thread.sleep(300);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Phone.LEFT);
        assertEquals(0, view("viewX"));
        assertEquals(0, view("focusX"));

        // the minimap: 3 jumps to the top-right sector, 7 to the bottom-left, 0 closes it
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("app.hud.MiniMap", minimap().getClass().getName());
        // '3' places the view at maxX and the top, and the jump closes the minimap by itself.
        Phone.press('3');
        assertNull("closed by the jump", minimap());
        assertEquals(maxX, view("viewX"));
        assertEquals(0, view("viewY"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press('7');
        assertEquals(0, view("viewX"));
        assertEquals(maxY, view("viewY"));
        Phone.press(Phone.SOFT_RIGHT);
        // '0' closes the minimap without moving the view, so the view stays where '7' put it.
        Phone.press('0');
        assertNull(minimap());
        assertEquals(0, view("viewX"));
        assertEquals(maxY, view("viewY"));

        // 1 selects a unit on screen, fire sends it right, 7 follows it while it walks
        Phone.press('1');
        // Pressing '1' must yield a unit that is flagged selected and is present in the
        // controller's unit list.
        final Object walker = Phone.get("app.game.GameController", "selectedUnit");
        assertTrue(((Boolean) Phone.field(walker, "actor.Actor", "selected")).booleanValue());
        assertTrue(((Vector) Phone.get("app.game.GameController", "units")).contains(walker));
        final int startX = unit(walker, "worldX");
        // The cursor is moved right for 1.2 s so that fire orders a walk to the right.
        Phone.hold(Phone.RIGHT, 1200);
        Phone.press(Phone.FIRE);
        Phone.press('7');
        assertTrue("following", flag("followSelected"));
        Phone.waitUntil("the unit walks", new Phone.Check() {
            public boolean done() throws Exception {
                return unit(walker, "worldX") > startX + 100;
            }
        }, 15000);
        // Centring puts the unit's x plus its offset at mid-view, capped at maxX; a unit at 900
        // with offset 8 and a 240 px view gives 788, which is capped to 784. The tolerance of 4
        // allows for movement between readings.
        int centre = unit(walker, "worldX") + unit(walker, "offsetX") - (map("viewWidth") >> 1);
        assertEquals("the view keeps the unit in the middle", Math.min(centre, maxX), view("viewX"), 4);
        // A second '7' turns following off, so the view must stay put for a second even if the
        // unit keeps walking.
        Phone.press('7');
        assertFalse(flag("followSelected"));
        int x = view("viewX");
        Thread.sleep(1000);
        assertEquals("no longer followed", x, view("viewX"));
    }
}
