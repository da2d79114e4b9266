/*
 * Drives CaptureSequence.refresh and SlotPhase.refresh directly on a fresh river-map GameState in
 * each test, then reads their effects back through GameState, TileAccess and MapView's arrays.
 * Point i of MapView's arrays pairs with tile i + 2. Tile field 0 holds the owner and field 2 the
 * state: 4 is neutral, 2 or 3 is held, and 6 or 7 is upgrading. A side's pending upgrade request
 * sits in rallyCount as a tile number.
 */
package ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import actor.GameState;
import actor.MapData;
import actor.MapLoader;
import actor.MapView;
import actor.TileAccess;
import app.game.MenuScreen2;
import vm.registers.RegisterFile;

/**
 * Control points on the river map (three: steam, iron, steam), tiles 2 to 4 of register 6:
 * CaptureSequence buys the upgrade a side asks for on a point it holds, SlotPhase adds what the
 * held points yield to the sides' rates, and the rates to the counters.
 */
public class ControlPointRulesTest {

    private RegisterFile store;
    private MapData map;
    private MapView view;

    @BeforeClass
    public static void engine() {
        core.GameCanvas.engine = new app.game.ScreenManager();
        MoveController.mapData = null;
    }

    @Before
    public void match() throws Exception {
        map = (MapData) MapLoader.parseBundle(MenuScreen2.readResource("/res/skirmish/river.sim"))[0];
        GameState.instance = new GameState(map, null);
        store = GameState.getInstance().getDataStore();
        store.setObject(2, 2, new int[15]);
        store.setObject(2, 3, new int[15]);
        // the map's points as MapView keeps them: kind, yield and upgrade ticks
        view = MapView.getInstance();
        view.checkpointCount = map.levels[24];
        view.kinds = new int[] {5, 6, 5};
        view.income = new int[] {2, 3, 4};
        view.upgradeStart = new int[3];
        view.upgradeEnd = new int[3];
        // State 4 is the neutral state, so every point starts unheld until a test calls hold.
        for (int t = 2; t < 5; t++) {
            TileAccess.writeTileField(t, 2, (short) 4);
        }
    }

    /**
     * Sets only the owner (field 0) and the state (field 2); the meter and the upgrade level keep
     * whatever the test left in them.
     */
    private void hold(int tile, int side, int state) {
        TileAccess.writeTileField(tile, 0, (short) side);
        TileAccess.writeTileField(tile, 2, (short) state);
    }

    @Test
    public void aSideBuysTheUpgradeOfAPointItHoldsWhenItCanPay() {
        // Column 1 is the first upgrade level's entry. Side 1 gets one iron more than the cost and
        // side 2 one less, so only side 1's purchase succeeds, leaving it exactly 1.
        int cost = map.upgradeTable[1][1];
        hold(2, 1, 2);
        hold(3, 2, 3);
        hold(4, 2, 3);
        GameState.setIron(1, cost + 1);
        GameState.setIron(2, cost - 1);
        // (3,0) is the clock. The upgrade starts at tick 30 and ends 2 ticks per time unit later;
        // a time of 10, for example, would end it at 50.
        store.setInt(3, 0, 30);
        // Side 1 asks for tile 2, which it holds in state 2, and side 2 asks for tile 3. Refresh
        // serves both requests and resets them to 0.
        GameState.getInstance().rallyCount[0] = 2;
        GameState.getInstance().rallyCount[1] = 3;
        new CaptureSequence().refresh();
        assertEquals("side 1 pays", 1, GameState.getIron(1));
        assertArrayEquals("and its point upgrades", new int[] {6, 0}, new int[] {TileAccess.readTileField(2, 2), TileAccess.readTileField(2, 6)});
        assertArrayEquals("from now for the level's time", new int[] {30, 30 + 2 * map.upgradeTable[0][1]}, new int[] {view.upgradeStart[0], view.upgradeEnd[0]});
        assertEquals("side 2 cannot pay", cost - 1, GameState.getIron(2));
        assertEquals(3, TileAccess.readTileField(3, 2));
        assertEquals("and is told", 8, ((int[]) store.getObject(2, 3))[0]);
        assertArrayEquals("each request is served once", new int[] {0, 0}, GameState.getInstance().rallyCount);

        // a point of the other side, or one at the last level, is not upgraded
        GameState.setIron(2, 1000);
        GameState.getInstance().rallyCount[1] = 2;
        // Field 7 is the point's upgrade level. Setting it to levels[34] - 1 puts tile 4 at the
        // last level, so side 2's request for it is refused even with 1000 iron.
        TileAccess.writeTileField(4, 7, (short) (map.levels[34] - 1));
        new CaptureSequence().refresh();
        GameState.getInstance().rallyCount[1] = 4;
        new CaptureSequence().refresh();
        assertEquals(1000, GameState.getIron(2));
        assertArrayEquals(new int[] {6, 3}, new int[] {TileAccess.readTileField(2, 2), TileAccess.readTileField(4, 2)});
    }

    @Test
    public void heldPointsYieldByKindToTheirSideAndTheRatesFeedTheCounters() {
        // With base rates of 2, side 1 gets steam 2 + 2 from tile 2 (kind 5, yield 2) and iron 2 +
        // 3 from tile 3 (kind 6), even though tile 3 is upgrading. Side 2 gets steam 2 + 4 from
        // tile 4.
        GameState.getInstance().baseSteamIncome[0] = 2;
        GameState.getInstance().baseSteamIncome[1] = 2;
        GameState.getInstance().baseIronIncome[0] = 2;
        GameState.getInstance().baseIronIncome[1] = 2;
        hold(2, 1, 2);
        hold(3, 1, 6);
        hold(4, 2, 7);
        GameState.setSteam(1, 100);
        GameState.setIron(1, 100);
        GameState.setIron(2, 100);
        new SlotPhase().refresh();
        assertArrayEquals("steam: side 1 rate", new int[] {2 + 2, 2 + 4}, new int[] {GameState.getSteamIncome(1), GameState.getSteamIncome(2)});
        assertArrayEquals("iron, upgrading or not", new int[] {2 + 3, 2}, new int[] {GameState.getIronIncome(1), GameState.getIronIncome(2)});
        assertEquals("steam grows by its income", 100 + 3 * 4, GameState.getSteam(1));
        assertArrayEquals("the money by the iron rate", new int[] {100 + 3 * 5, 100 + 3 * 2},
                new int[] {GameState.getIron(1), GameState.getIron(2)});

        // Rates are recomputed from the held points on each refresh rather than added to, so
        // releasing tile 2 drops side 1's steam rate back to its base of 2.
        hold(2, 0, 4);
        new SlotPhase().refresh();
        assertEquals("a neutral point yields nothing", 2, GameState.getSteamIncome(1));
    }
}
