package phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * In a skirmish the left soft key opens the command bar: 1 trains a unit, 8 fires the superweapon
 * with its cut-scene, # shows what a command costs before it runs, 5, 6 and 7 queue the upgrade
 * and the two caps, and the left soft key closes the bar again. Costs come off the player's money
 * (3,5) and steam (3,1); the queue is side 1's half of register 5 (records of type, id, start,
 * due, status).
 */
public class CommandBarTest {

    private static final String CC = "app.hud.CommandCenter";

    @Test
    public void theBarTrainsFiresPreviewsQueuesAndCloses() throws Throwable {
        Phone.start();
        assertTrue(Phone.waitFor(27, 10000));
        assertTrue("skirmish in play", Phone.startSkirmish("plains"));
        int[] r3 = Phone.register(3);
        int[] queue = Phone.register(5);
        Object state = Phone.get("actor.GameState", "instance");
        // no money income, so the money changes only by what the commands cost
        ((int[]) Phone.field(state, "actor.GameState", "baseIronIncome"))[0] = 0;
        Phone.waitUntil("money income stopped", () -> r3[7] == 0, 10000);
        Object bar = Phone.field(Phone.get("app.hud.GuiManager", "instance"), "app.hud.GuiManager", "commandBar");
        Phone.press(Phone.SOFT_LEFT);
        assertTrue("the bar opens", ((Integer) Phone.field(bar, CC, "state")).intValue() > 0);

        Object type = Phone.call(null, "actor.UnitData", "getTableValue", Phone.register(1)[3], 0);
        int unitCost = ((Number) Phone.call(null, "actor.UnitData", "readUnitCell", type, 6)).intValue();
        int money = r3[5];
        Phone.press('1');
        Phone.waitUntil("training starts", () -> queue[0] == 1 && queue[4] == 1, 10000);
        assertEquals("the unit is paid", money - unitCost, r3[5]);
        short[][] trained = (short[][]) Phone.field(state, "actor.GameState", "trainedByType");
        Phone.waitUntil("the unit comes out with its message", () -> trained[0][0] == 1 && queue[0] == 0 && shown(1), 15000);

        // the superweapon: steam at its price (3,17) arms command 8
        r3[1] = r3[17];
        Phone.waitUntil("command 8 armed", () -> (r3[9] & 0x80) != 0, 10000);
        int price = r3[17];
        short[] tiles = Phone.shorts(6);
        short enemyBase = tiles[8 + 3];
        Phone.press('8');
        Phone.waitUntil("charging", () -> queue[0] == 4 && queue[4] == 1, 10000);
        assertTrue("steam paid", r3[1] < price);
        Phone.waitUntil("the cut-scene plays and the enemy base is hit", () -> fired() && tiles[8 + 3] < enemyBase, 30000);
        Phone.waitUntil("the cut-scene ends", () -> !fired() && !((Boolean) Phone.get("actor.Actor", "paused")).booleanValue(), 30000);
        assertTrue("the superweapon costs more next time", r3[17] > price);

        // # previews: the first 5 shows the upgrade's cost, the second queues it
        Phone.press(Phone.SOFT_LEFT);
        Phone.press('#');
        assertTrue(((Boolean) Phone.get(CC, "expanded")).booleanValue());
        Phone.press('5');
        assertTrue("cost shown", ((Boolean) Phone.get(CC, "costVisible")).booleanValue());
        int upgradeCost = ((Integer) Phone.get(CC, "costAmount")).intValue();
        assertEquals("nothing queued by the preview", 0, queue[0]);
        int before = r3[5];
        Phone.press('5');
        Phone.press('#');
        assertFalse(((Boolean) Phone.get(CC, "expanded")).booleanValue());
        Phone.press('6');
        Phone.press('7');
        Phone.waitUntil("the upgrade starts", () -> queue[4] == 1, 10000);
        assertArrayEquals("queued in the order given", new int[] {2, 5, 3, 6, 3, 7},
                new int[] {queue[0], queue[1], queue[5], queue[6], queue[10], queue[11]});
        assertEquals("the upgrade is paid at its previewed cost", before - upgradeCost, r3[5]);

        // the left soft key closes the bar even when the last selected slot (7) has a child panel
        Object gui = Phone.get("app.hud.GuiManager", "instance");
        Object[] panels = (Object[]) Phone.get(CC, "subPanels");
        panels[6] = Phone.type("app.hud.Widget").getDeclaredConstructor().newInstance();
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitUntil("the bar closes", () -> ((Integer) Phone.field(bar, CC, "state")).intValue() == 0, 5000);
        assertNull("no panel opened", Phone.field(gui, "app.hud.GuiManager", "activeComponent"));
        panels[6] = null;
    }

    private static boolean fired() throws Exception {
        return ((Boolean) Phone.get("app.game.GameController", "superweaponFired")).booleanValue();
    }

    /** An event message of that kind is on screen. */
    private static boolean shown(int kind) throws Exception {
        for (Object icon : ((Vector) Phone.get("app.hud.EventQueue", "activeItems")).toArray()) {
            if (((Integer) Phone.field(icon, "app.hud.FloatingIcon", "kind")).intValue() == kind) {
                return true;
            }
        }
        return false;
    }
}
