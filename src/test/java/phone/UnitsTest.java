package phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/**
 * In a match: selecting units (fire, 1, 3, 9, the selection square, 0), storing and recalling
 * groups (# and * with a digit), move and attack orders, and units fighting on their own.
 */
public class UnitsTest {

    private static Object firstUnit;
    private static Object secondUnit;

    private static boolean selected(Object actor) throws Exception {
        return ((Boolean) Phone.field(actor, "actor.Actor", "selected")).booleanValue();
    }

    private static void assertSelected(boolean first, boolean second) throws Exception {
        assertEquals(first, selected(firstUnit));
        assertEquals(second, selected(secondUnit));
    }

    private static int at(Object actor, String name) throws Exception {
        return ((Integer) Phone.field(actor, "actor.Actor", name)).intValue();
    }

    private static int focus(String name) throws Exception {
        return ((Integer) Phone.get("actor.MapView", name)).intValue();
    }

    private static Vector list(String name) throws Exception {
        return (Vector) Phone.get("app.game.GameController", name);
    }

    private static int cursor() throws Exception {
        return ((Byte) Phone.get("app.game.CursorSprite", "state")).intValue();
    }

    /** Field f of unit u in the match (register 4, 16 per unit): 8 health, 9 engaged target, 14 ordered target. */
    private static int field(int u, int f) throws Exception {
        return Phone.shorts(4)[(u << 4) + f];
    }

    /** Puts a unit of the match at (x, y): the map's registry and its actor. */
    private static void place(Object actor, int x, int y) throws Throwable {
        Phone.call(Phone.get("actor.MapView", "instance"), "actor.MapView", "moveUnit", (int) (Short) Phone.field(actor, "actor.Actor", "index"), x, y);
        Field worldX = Phone.type("actor.Actor").getDeclaredField("worldX");
        Field worldY = Phone.type("actor.Actor").getDeclaredField("worldY");
        worldX.setInt(actor, x);
        worldY.setInt(actor, y);
    }

    @Test
    public void selectGroupOrderAndFight() throws Throwable {
        Phone.start();
        assertTrue("main menu", Phone.waitFor(27, 10000));
        assertTrue("skirmish in play", Phone.startSkirmish("plains"));
        Vector units = list("units");
        firstUnit = units.elementAt(0);
        secondUnit = units.elementAt(1);
        assertTrue("side 1 starts with two units", ((Boolean) Phone.field(firstUnit, "actor.Actor", "friendly")).booleanValue());

        Phone.press('9');
        assertSelected(true, true);
        assertEquals(2, list("selection").size());
        Phone.press('0');
        assertSelected(false, false);
        assertEquals(0, list("selection").size());
        Phone.press('1');
        assertSelected(true, false);
        Phone.press('1');
        assertSelected(false, true);
        Phone.press('0');
        Phone.press('3');
        assertSelected(true, true);

        // # then a digit stores the selection, * then the digit selects it again
        Phone.press('0');
        Phone.press('1');
        Phone.press('#');
        Phone.press('2');
        Phone.press('9');
        Phone.press('#');
        Phone.press('1');
        Vector[] groups = (Vector[]) Phone.get("app.game.GameController", "savedGroups");
        assertEquals(1, groups[2].size());
        assertEquals(2, groups[1].size());
        Phone.press('0');
        assertSelected(false, false);
        Phone.press('*');
        Phone.press('2');
        assertSelected(true, false);
        Phone.press('*');
        Phone.press('1');
        assertSelected(true, true);
        assertEquals(1, ((Integer) Phone.get("app.game.GameController", "selectedGroup")).intValue());

        // fire on empty ground with nothing selected grows the square until it holds both units
        Phone.press('0');
        for (int i = 0; i < 10 && !(selected(firstUnit) && selected(secondUnit)); i++) {
            Phone.press(Phone.FIRE);
        }
        assertSelected(true, true);
        assertTrue(((Integer) Phone.get("app.game.CursorSprite", "squareHalfSize")).intValue() > 0);
        Phone.waitUntil("the square's cursor", new Phone.Check() {
            public boolean done() throws Exception {
                return cursor() == 4;
            }
        }, 3000);

        // moving the cursor ends the square; fire sends both units to the cursor
        Phone.hold(Phone.RIGHT, 700);
        final int x = focus("focusX"), y = focus("focusY");
        Phone.press(Phone.FIRE);
        Phone.waitUntil("both units walk to the cursor", new Phone.Check() {
            public boolean done() throws Exception {
                return at(firstUnit, "worldX") == x && at(firstUnit, "worldY") == y && at(secondUnit, "worldX") == x && at(secondUnit, "worldY") == y;
            }
        }, 20000);

        // fire on an own unit under the cursor selects it alone
        Phone.waitUntil("the cursor shows an own unit", new Phone.Check() {
            public boolean done() throws Exception {
                return cursor() == 2;
            }
        }, 5000);
        Phone.press('0');
        Phone.press(Phone.FIRE);
        assertSelected(true, false);
        Phone.press('9');
        assertSelected(true, true);

        // an enemy coming into sight is fought without an order
        place(units.elementAt(13), x + 48, y);
        Phone.waitUntil("the units take on the enemy by themselves", new Phone.Check() {
            public boolean done() throws Exception {
                return field(0, 9) == 13 && field(1, 9) == 13;
            }
        }, 10000);

        // fire on an enemy under the cursor sends both selected units after it, and they hurt it
        Phone.hold(Phone.LEFT, 400);
        place(units.elementAt(12), focus("focusX"), focus("focusY") + 8);
        Phone.waitUntil("the cursor shows a hostile target", new Phone.Check() {
            public boolean done() throws Exception {
                return cursor() == 1;
            }
        }, 5000);
        final int health = field(12, 8);
        Phone.press(Phone.FIRE);
        assertEquals("attack order", 12, field(0, 14));
        assertEquals(12, field(1, 14));
        Phone.waitUntil("the units fight the enemy they were sent at", new Phone.Check() {
            public boolean done() throws Exception {
                return field(0, 9) == 12 && field(1, 9) == 12 && field(12, 8) < health;
            }
        }, 10000);
    }
}
