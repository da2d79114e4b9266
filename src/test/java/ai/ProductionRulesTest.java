/*
 * Each test starts from a fresh GameState built on the plains map and sets up the register file it
 * shares with SlotMath and TurnController. It then either fills side 1's queue through SlotMath or
 * calls TurnController's private applyAction for side 1 through reflection. Afterwards it reads
 * the queue words, the money, steam and capability registers, and the notice word that each side
 * gets in register 2.
 */
package ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import actor.GameState;
import actor.MapData;
import actor.MapLoader;
import actor.TileAccess;
import actor.UnitData;
import app.game.GameController;
import app.game.MenuScreen2;
import vm.registers.RegisterFile;

/**
 * The production queue (side 1's half of register 5, six records of type, id, start, due,
 * status) and how TurnController pays for its head: the money (3,5) for units, upgrades and
 * caps, steam (3,1) against its price (3,17) for the superweapon.
 */
public class ProductionRulesTest {

    private RegisterFile store;
    /**
     * The tests read this array after SlotMath and TurnController calls, so they rely on it being
     * the array those calls write. Records are five ints (type, id, start, due, status), so side
     * 1's head occupies queue[0] to queue[4].
     */
    private int[] queue;
    private MapData map;
    /**
     * A private method, reached through reflection and always invoked here with side 1.
     */
    private Method applyAction;

    @BeforeClass
    public static void engine() {
        core.GameCanvas.engine = new app.game.ScreenManager();
    }

    @Before
    public void match() throws Exception {
        map = (MapData) MapLoader.parseBundle(MenuScreen2.readResource("/res/skirmish/plains.sim"))[0];
        // Replaces the shared singleton, so no match, device or earlier test's state is involved.
        GameState.instance = new GameState(map, null);
        store = GameState.getInstance().getDataStore();
        queue = (int[]) store.getRegister(5);
        // The same faction values that MoveControllerTest.match writes.
        store.setInt(1, 3, 1);
        store.setInt(1, 4, 2);
        // Capability words of sides 1 and 2; the tests compare them against 113 with single bits
        // cleared or set.
        store.setInt(3, 9, 113);
        store.setInt(3, 10, 113);
        // Fresh notice arrays for side 1 (object 2) and side 2 (object 3); notice(side) reads
        // index 0 of object side + 1.
        store.setObject(2, 2, new int[15]);
        store.setObject(2, 3, new int[15]);
        GameController.resultType = 0;
        applyAction = TurnController.class.getDeclaredMethod("applyAction", int.class);
        applyAction.setAccessible(true);
    }

    /**
     * Returns type and id of each of the side's six records in queue order, twelve ints; an empty
     * record reads 0, 0.
     */
    private int[] records(int side) {
        int[] ids = new int[12];
        for (int k = 0; k < 6; k++) {
            ids[2 * k] = queue[SlotMath.slotIndex(side, k)];
            ids[2 * k + 1] = queue[SlotMath.slotIndex(side, k) + 1];
        }
        return ids;
    }

    private int notice(int side) {
        return ((int[]) store.getObject(2, side + 1))[0];
    }

    @Test
    public void theQueueKeepsTheOrderGivenUpToSixWithOneUpgradeAndOneSuperweapon() {
        // Nine orders for side 1. The repeated (2,5) and (4,8) are dropped, and the last one,
        // (1,3), finds all six records taken. The calls for sides 0 and 3 change neither side 1
        // nor side 2.
        SlotMath.assignSlot(1, (byte) 1, (byte) 1);
        SlotMath.assignSlot(1, (byte) 3, (byte) 6);
        SlotMath.assignSlot(1, (byte) 2, (byte) 5);
        SlotMath.assignSlot(1, (byte) 2, (byte) 5);
        SlotMath.assignSlot(1, (byte) 4, (byte) 8);
        SlotMath.assignSlot(1, (byte) 4, (byte) 8);
        SlotMath.assignSlot(1, (byte) 1, (byte) 2);
        SlotMath.assignSlot(1, (byte) 3, (byte) 7);
        SlotMath.assignSlot(1, (byte) 1, (byte) 3);
        SlotMath.assignSlot(0, (byte) 1, (byte) 1);
        SlotMath.assignSlot(3, (byte) 1, (byte) 1);
        assertArrayEquals(new int[] {1, 1, 3, 6, 2, 5, 4, 8, 1, 2, 3, 7}, records(1));
        // Until the head is paid its status is 2 and its due time is Integer.MAX_VALUE.
        assertEquals("a new record waits to be paid", 2, queue[4]);
        assertEquals(Integer.MAX_VALUE, queue[3]);
        assertArrayEquals("side 2 untouched", new int[12], records(2));
        assertEquals("a queued upgrade locks command 5", 113 & ~16, store.getInt(3, 9));

        // Removes the head, moves every later record up one place, and clears the sixth.
        SlotMath.shiftSlots(1);
        assertArrayEquals(new int[] {3, 6, 2, 5, 4, 8, 1, 2, 3, 7, 0, 0}, records(1));
        SlotMath.assignSlot(2, (byte) 2, (byte) 5);
        assertArrayEquals(new int[] {2, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, records(2));
        assertEquals(113 & ~16, store.getInt(3, 10));
    }

    @Test
    public void theHeadIsPaidWhenItStartsAndWaitsWhileTheMoneyIsShort() throws Exception {
        TurnController turn = new TurnController();
        // Cell 6 of the unit row is its price and cell 5 its build time, which is doubled because
        // the clock (3,0) counts half seconds. With the clock at 10, the due time is 10 + 2 ×
        // build time.
        int type = UnitData.getTableValue(1, 0);
        int cost = UnitData.readUnitCell(type, 6);
        store.setInt(3, 0, 10);
        GameState.setIron(1, cost - 1);
        SlotMath.assignSlot(1, (byte) 1, (byte) 1);
        applyAction.invoke(turn, 1);
        assertEquals("not paid", cost - 1, GameState.getIron(1));
        assertEquals("still waiting", 2, queue[4]);
        assertEquals("cannot afford", 8, notice(1));
        ((int[]) store.getObject(2, 2))[0] = 0;
        applyAction.invoke(turn, 1);
        assertEquals("told once", 0, notice(1));

        GameState.setIron(1, cost + 5);
        applyAction.invoke(turn, 1);
        assertEquals("paid", 5, GameState.getIron(1));
        assertArrayEquals("running from now for its build time", new int[] {10, 10 + 2 * UnitData.readUnitCell(type, 5), 1},
                new int[] {queue[2], queue[3], queue[4]});
        // The head now has status 1, so a second call does not charge again.
        applyAction.invoke(turn, 1);
        assertEquals("paid once", 5, GameState.getIron(1));
    }

    @Test
    public void aRaisedCapCountsWhenItsTimeIsUpAndTheQueueMovesOn() throws Exception {
        TurnController turn = new TurnController();
        GameState.getInstance().baseSteamIncome[0] = 2;
        // Exactly the price of a cap raise (levels[14]), so paying leaves 0.
        GameState.setIron(1, map.levels[14]);
        store.setInt(3, 0, 4);
        SlotMath.assignSlot(1, (byte) 3, (byte) 7);
        SlotMath.assignSlot(1, (byte) 1, (byte) 2);
        applyAction.invoke(turn, 1);
        assertEquals(0, GameState.getIron(1));
        // Started at clock 4, it is due after levels[15] seconds, counted in half-second steps.
        int due = 4 + 2 * map.levels[15];
        assertEquals(due, queue[3]);
        store.setInt(3, 0, due - 1);
        applyAction.invoke(turn, 1);
        assertEquals("not yet", 2, GameState.getInstance().baseSteamIncome[0]);
        store.setInt(3, 0, due);
        // At the due time the raise of levels[16] is added to side 1's base steam income. The head
        // is then removed, so the (1,2) order moves to the head and the second record is empty.
        applyAction.invoke(turn, 1);
        assertEquals(2 + map.levels[16], GameState.getInstance().baseSteamIncome[0]);
        assertEquals("the rate follows", 2 + map.levels[16], GameState.getSteamIncome(1));
        assertEquals("done", 2, notice(1));
        assertArrayEquals("the next one is at the head", new int[] {1, 2, 0, 0}, new int[] {queue[0], queue[1], queue[5], queue[6]});
    }

    @Test
    public void theSuperweaponIsPaidFromCounterAOnceItReachesItsPrice() throws Exception {
        TurnController turn = new TurnController();
        int price = map.levels[22];
        store.setInt(3, 17, price);
        // Sets bit 0x80 on top of 113, which payment clears again.
        store.setInt(3, 9, 113 | 0x80);
        // Steam one short of the price; the 1000 of money must not be touched, because only steam
        // pays for this record.
        GameState.setSteam(1, price - 1);
        GameState.setIron(1, 1000);
        store.setInt(3, 0, 6);
        SlotMath.assignSlot(1, (byte) 4, (byte) 8);
        applyAction.invoke(turn, 1);
        assertEquals("not charged", 2, queue[4]);
        assertEquals(8, notice(1));
        assertEquals("the money is not used", 1000, GameState.getIron(1));

        ((int[]) store.getObject(2, 2))[0] = 0;
        // Both the notice and the shown-flag are reset, so the next attempt is judged as a first
        // one.
        GameState.getInstance().cannotPayShown[0] = false;
        GameState.setSteam(1, price + 7);
        // All of the steam is taken, price + 7, not just the price. The price rises by levels[23],
        // and (3,13) and (3,15) hold the charging start and its end levels[21] seconds later.
        applyAction.invoke(turn, 1);
        assertEquals(0, GameState.getSteam(1));
        assertEquals("kept for the damage", price + 7, GameState.getInstance().superweaponCharge[0]);
        assertEquals("dearer next time", price + map.levels[23], GameState.getSuperweaponPrice(1));
        assertEquals("command 8 locked again", 113, GameState.getCapabilities(1));
        assertEquals("charging", 1, store.getInt(3, 11) >> 16);
        assertArrayEquals(new int[] {6, 6 + 2 * map.levels[21]}, new int[] {store.getInt(3, 13), store.getInt(3, 15)});
        assertArrayEquals("both sides are told", new int[] {3, 3}, new int[] {notice(1), notice(2)});
    }

    @Test
    public void theAIAsksOnceForALowRateToBeRaisedAfterItsTableTime() {
        Vector steps = new Vector();
        steps.addElement(new TurnController());
        // The economy script gets the same step list as the AI, with a TurnController in it.
        SkirmishAI ai = new SkirmishAI(steps);
        EconomyScript economy = new EconomyScript(steps);
        // the plains tables: iron and steam rates of 6 after 30 s, then 10 after 60 s
        economy.loadCommands(new byte[][] {{1, 2, 1, 2, 1, 2}, {1, 3, 0, 6, 0, 30, 0, 10, 0, 60}, {1, 4, 0, 6, 0, 30, 0, 10, 0, 60},
            {5, 0, 60, 0, 1, 0, 2, 1, 3}, {6}, {2}}, ai);
        // Field 3 of tile 0, which TurnControllerTest uses as base 1's hit points, is kept high
        // during the script runs.
        TileAccess.writeTileField(0, 3, (short) 1000);
        // 31 s is past the 30 s of the first table row, so iron (3,6) is requested for side 2.
        ai.elapsedTime = 31000;
        economy.execute(ai);
        // On the second run the request is not repeated, and the queue still holds one record.
        ai.elapsedTime = 50;
        economy.execute(ai);
        assertArrayEquals("iron, once", new int[] {3, 6, 0, 0}, Arrays.copyOf(records(2), 4));

        // iron above its table amount, the queue empty again: steam
        Arrays.fill(queue, 0);
        // 7 is above the iron table's first amount of 6, so the script asks for steam, id 7,
        // instead.
        store.setInt(3, 8, 7);
        economy.execute(ai);
        assertArrayEquals(new int[] {3, 7, 0, 0}, Arrays.copyOf(records(2), 4));
    }
}
