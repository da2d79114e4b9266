package actor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import vm.registers.RegisterFile;

/** actor.GameState's register map for the shipped mission 1 map (24 unit slots, 2 control points). */
public class GameStateTest {

    private RegisterFile store;

    @BeforeClass
    public static void engine() {
        core.GameCanvas.engine = new app.game.ScreenManager();
    }

    @Before
    public void match() throws Exception {
        MapData map = (MapData) MapLoader.parseBundle(app.game.MenuScreen2.readResource("/res/campaign/m1.sim"))[0];
        GameState.instance = new GameState(map, null);
        store = GameState.getInstance().getDataStore();
    }

    @Test
    public void everyUnitSlotAndTileHasItsRecord() {
        // register 4: 16 fields for each of levels[2] units; a non-register field reads the unit type's table
        UnitData.setUnitShort(23, 0x01000005, (short) 6);
        assertEquals(6, UnitData.getUnitShort(23, 0x01000005));
        assertEquals("hit points of type 6", 100, UnitData.getUnitShort(23, 4));
        // register 6: 8 fields for the two bases and each control point
        TileAccess.writeTileField(3, 7, (short) 2);
        assertEquals(2, TileAccess.readTileField(3, 7));
        assertEquals("the whole register", 2, ((short[]) store.getRegister(6))[3 * 8 + 7]);
        try {
            TileAccess.readTileField(4, 0);
            fail("a tile past the last control point");
        } catch (ArrayIndexOutOfBoundsException e) {
            // expected
        }
        try {
            UnitData.getUnitShort(24, 0x01000000);
            fail("a unit past levels[2]");
        } catch (ArrayIndexOutOfBoundsException e) {
            // expected
        }
    }

    @Test
    public void whatTheMenusAndTheMatchWriteIsWhatTheSidesRead() {
        // the menus: factions in (1,3)/(1,4), names in (0,0)/(0,1)
        store.setInt(1, 3, 2);
        store.setInt(1, 4, 1);
        store.setObject(0, 0, "Player");
        store.setObject(0, 1, "Enemy");
        assertEquals(2, GameState.getFaction(1));
        assertEquals(1, GameState.getFaction(2));
        assertEquals(1, GameState.getOpponentFaction(1));
        assertEquals(2, GameState.getOpponentFaction(2));
        assertEquals("Enemy", GameState.getNameForSide(2));
        assertEquals("Player", GameState.getNameOther(2));
        // the match's end: TurnController writes (3,19) and the winner in (3,20); a script's game over is (1,0) = 7
        assertEquals(0, GameState.getMatchEnd());
        store.setInt(3, 19, 1);
        store.setInt(3, 20, 2);
        assertEquals(1, GameState.getMatchEnd());
        store.setInt(1, 0, 7);
        assertEquals(7, GameState.pollCount());
        // base hp is tile field 3: tile 0 side 1, tile 1 side 2
        TileAccess.writeTileField(1, 3, (short) 40);
        assertEquals(40, GameState.getBaseHealth(2));
        assertEquals(0, GameState.getBaseHealth(1));
    }

    @Test
    public void theActiveSideIsTheFirstFreeSeatUntilTheNextMatch() throws Exception {
        store.setInt(1, 1, 1);
        assertEquals(2, GameState.getActiveSide());
        store.setInt(1, 1, 0);
        assertEquals("kept", 2, GameState.getActiveSide());
        match();
        assertEquals(1, GameState.getActiveSide());
    }
}
