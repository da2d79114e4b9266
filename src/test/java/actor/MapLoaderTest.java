package actor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.EOFException;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import app.game.MenuScreen2;

/** MapLoader.parseBundle on the shipped mission 1 map (campaign/m1.sim). */
public class MapLoaderTest {

    @BeforeClass
    public static void engine() {
        // The loader caches the bundle's images in the screen manager; without a phone they do not load.
        core.GameCanvas.engine = new app.game.ScreenManager();
    }

    @Test
    public void theBundleFillsMapDataAndTheWorldLayout() throws Exception {
        Object[] bundle = MapLoader.parseBundle(MenuScreen2.readResource("/res/campaign/m1.sim"));
        MapData map = (MapData) bundle[0];
        UnitStats world = (UnitStats) bundle[1];

        assertEquals(39, map.levels.length);
        assertEquals("unit slots", 24, map.levels[2]);
        assertEquals("control points", 2, map.levels[24]);
        assertArrayEquals("side 1 and side 2 base", new int[] {64, 272, 352, 64},
                new int[] {map.levels[25], map.levels[26], map.levels[27], map.levels[28]});
        // homes, spawn origins, then one entry per control point
        assertEquals(2 * (4 + map.levels[24]), map.lookupPairs.length);
        assertArrayEquals(new int[] {312, 232}, map.getPair(4 + 1));
        // tables are indexed by number although the stream holds 8 and 9 before 4, and 11 before 10
        assertArrayEquals("hit points", new int[] {60, 100, 70, 160, 60}, ((int[][]) map.tableEntries[4])[1]);
        assertArrayEquals("sight", new int[] {96, 96, 120, 96, 96}, ((int[][]) map.tableEntries[8])[0]);
        assertArrayEquals("upgrade cost", new int[] {0, 100, 150, 200, 0}, ((int[][]) map.tableEntries[10])[0]);
        assertArrayEquals("upgrade time", new int[] {0, 10, 15, 20, 0}, ((int[][]) map.tableEntries[11])[0]);
        assertEquals("u6", ((Object[][]) map.tableEntries[1])[1][1]);
        assertEquals("base hp of faction 2", 500, map.baseStats[1][0]);
        // header[34] levels of control point upgrade: time and cost
        assertArrayEquals(new int[][] {{0, 10, 15}, {0, 50, 80}}, map.upgradeTable);
        assertEquals(0, map.progressCurve.length);

        assertEquals("tile rows", 20, world.tiles.length);
        assertEquals("tiles per row", 26, world.tiles[19].length);
        assertEquals("water", 2, world.tiles[9][4]);
        assertEquals("rock blocks", 1, world.blocking[3]);
        assertArrayEquals("control point kinds", new int[] {5, 6}, world.checkpointKinds);
        assertEquals(32, world.speed);
        assertEquals("cc_tiles", world.tilesetName);
        assertEquals(0, world.labels.length);
    }

    @Test
    public void aTypeIdFindsItsColumnThroughTheIdIndex() throws Exception {
        MapData map = (MapData) MapLoader.parseBundle(MenuScreen2.readResource("/res/campaign/m1.sim"))[0];
        // ids {1,2,3,4,0} and {5,6,7,8,0}: id 0 stands twice and keeps the last place
        assertEquals(9, map.indexByValue.length);
        assertArrayEquals(new int[] {1, 2}, (int[]) map.indexByValue[7]);
        assertArrayEquals(new int[] {1, 4}, (int[]) map.indexByValue[0]);
        GameState.instance = new GameState(map, null);
        assertEquals("hit points of type 7", 70, UnitData.readUnitCell(7, 4));
        assertEquals("damage of type 4", 20, UnitData.readUnitCell(4, 18));
        GameState.release();
    }

    @Test
    public void aBrokenBundleFailsWithTheStreamsException() throws Exception {
        byte[] map = MenuScreen2.readResource("/res/campaign/m1.sim");
        byte[] cut = new byte[map.length / 2];
        System.arraycopy(map, 0, cut, 0, cut.length);
        try {
            MapLoader.parseBundle(cut);
            fail("a cut bundle parsed");
        } catch (Exception e) {
            assertEquals(EOFException.class, e.getClass());
        }
        // a discarded string whose tag is not 1: header of one int, then one string tagged 2
        byte[] badTag = {0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, 1, 'x'};
        try {
            MapLoader.parseBundle(badTag);
            fail("a bad string tag parsed");
        } catch (Exception e) {
            assertEquals(IOException.class, e.getClass());
        }
    }
}
