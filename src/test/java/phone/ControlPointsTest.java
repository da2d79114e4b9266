package phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * The player's units sent next to a neutral control point take it; fire on the owned point buys
 * its upgrade, which ends a level higher. The point's yield goes to the side's rate (3,3).
 * Control point i is tile 2 + i of register 6 (8 fields: owner, kind, state, meter, ..., level).
 */
public class ControlPointsTest {

    @Test
    public void unitsTakeAPointAndItsUpgradeRaisesTheIncome() throws Throwable {
        Phone.start();
        assertTrue(Phone.waitFor(27, 10000));
        assertTrue("skirmish in play", Phone.startSkirmish("plains"));
        int[] r3 = Phone.register(3);
        short[] tiles = Phone.shorts(6);
        Object state = Phone.get("actor.GameState", "instance");
        // no money income, so the money changes only by what the upgrade costs
        ((int[]) Phone.field(state, "actor.GameState", "baseIronIncome"))[0] = 0;
        Object view = Phone.get("actor.MapView", "instance");
        int x = ((int[]) Phone.field(view, "actor.MapView", "checkpointX"))[0];
        int y = ((int[]) Phone.field(view, "actor.MapView", "checkpointY"))[0];
        int yield = ((int[]) Phone.field(view, "actor.MapView", "income"))[0];
        assertEquals("point 0 starts neutral", 0, tiles[16]);
        int rate = r3[3];

        // 9 selects the units on screen; with the cursor just below the point fire sends them there
        Phone.press('9');
        assertTrue("units selected", ((Vector) Phone.get("app.game.GameController", "selection")).size() > 0);
        Phone.set("actor.MapView", "viewX", Integer.valueOf(Math.max(0, x - 88)));
        Phone.set("actor.MapView", "viewY", Integer.valueOf(Math.max(0, y - 80)));
        Phone.set("actor.MapView", "focusX", Integer.valueOf(x));
        Phone.set("actor.MapView", "focusY", Integer.valueOf(y + 24));
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the point taken", () -> tiles[16] == 1 && tiles[16 + 2] == 2, 45000);
        Phone.waitUntil("its yield counted", () -> r3[3] > rate, 10000);
        assertEquals(rate + yield, r3[3]);

        // fire on the owned point buys the upgrade
        Object map = Phone.field(state, "actor.GameState", "config");
        int cost = ((int[][]) Phone.field(map, "actor.MapData", "upgradeTable"))[1][1];
        int money = r3[5];
        Phone.set("actor.MapView", "focusX", Integer.valueOf(x));
        Phone.set("actor.MapView", "focusY", Integer.valueOf(y));
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("upgrading", () -> tiles[16 + 2] == 6, 10000);
        assertEquals("the upgrade is paid", money - cost, r3[5]);
        Phone.waitUntil("the upgrade ends a level higher", () -> tiles[16 + 2] == 2 && tiles[16 + 7] == 1, 15000);
        int more = rate + yield + ((int[]) Phone.field(map, "actor.MapData", "levels"))[35];
        Phone.waitUntil("a higher yield", () -> r3[3] == more, 10000);
    }
}
