package actor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import phone.Phone;

/**
 * MapView.flush ends each match tick: units of one side alone near a control point pull its meter
 * (tile field 3) toward their end and take the point when it is full; an upgrade that
 * CaptureSequence started ends a level higher at its tick. Run on the plains map in the phone
 * (MapView draws into MIDP images) with the match's own ticks stopped, so only the test moves
 * the units and the clock (3,0).
 */
public class ControlPointCaptureTest {

    private static Object view;
    private static short[] tiles;
    private static int[] r3;
    private static int x;
    private static int y;

    @BeforeClass
    public static void match() throws Throwable {
        Phone.start();
        Phone.waitFor(27, 10000);
        if (!Phone.startSkirmish("plains")) {
            throw new AssertionError("skirmish in play");
        }
        java.lang.reflect.Field session = Phone.type("ai.MoveController").getDeclaredField("session");
        session.set(Phone.get("ai.MoveController", "instance"), null);
        // the frame no longer puts the units back where their actors stand
        Phone.set("actor.MapView", "cameraMode", Integer.valueOf(2));
        view = Phone.get("actor.MapView", "instance");
        tiles = Phone.shorts(6);
        r3 = Phone.register(3);
        x = ints("checkpointX")[0];
        y = ints("checkpointY")[0];
    }

    private static int[] ints(String name) throws Exception {
        return (int[]) Phone.field(view, "actor.MapView", name);
    }

    private static int number(String name) throws Exception {
        return ((Integer) Phone.field(view, "actor.MapView", name)).intValue();
    }

    private static void flush() throws Throwable {
        Phone.call(view, "actor.MapView", "flush");
    }

    /** Unit 0 is side 1's, unit 12 side 2's; dx < 0 takes the unit off the map's registry. */
    private static void place(int unit, int dx) throws Throwable {
        if (dx < 0) {
            Phone.call(view, "actor.MapView", "releaseUnit", unit);
        } else {
            Phone.call(view, "actor.MapView", "moveUnit", unit, x + dx, y + 8);
        }
    }

    @Before
    public void neutral() throws Throwable {
        for (int u = 0; u < 24; u++) {
            place(u, -1);
        }
        tiles[16] = 0;
        tiles[16 + 2] = 4;
        tiles[16 + 3] = 0;
        tiles[16 + 7] = 0;
        ints("upgradeStart")[0] = ints("upgradeEnd")[0] = Integer.MAX_VALUE;
    }

    @Test
    public void oneSideAloneTakesAPointAndTheOtherTakesItBack() throws Throwable {
        int full = number("fullMeter");
        int step = number("captureStep");
        place(0, 0);
        flush();
        assertEquals(step, tiles[16 + 3]);
        assertEquals("still neutral", 0, tiles[16]);
        place(12, 10);
        flush();
        assertEquals("contested: no change", step, tiles[16 + 3]);
        place(12, -1);
        place(0, number("captureRadius") + 1);
        flush();
        assertEquals("too far away", step, tiles[16 + 3]);
        place(0, 0);
        for (int i = 1; i < full / step; i++) {
            flush();
        }
        assertArrayEquals("taken: side 1 holds it, in state 2", new int[] {1, 2, full}, new int[] {tiles[16], tiles[16 + 2], tiles[16 + 3]});
        assertEquals("it yields for side 1", ints("income")[0], ints("signedIncome")[0]);

        // an upgrade in progress is lost when the point falls
        tiles[16 + 2] = 6;
        ints("upgradeEnd")[0] = r3[0] + 100;
        place(0, -1);
        place(12, 0);
        for (int i = 0; i < full / step; i++) {
            flush();
        }
        assertArrayEquals("neutral again", new int[] {0, 4, 0}, new int[] {tiles[16], tiles[16 + 2], tiles[16 + 3]});
        assertEquals(Integer.MAX_VALUE, ints("upgradeEnd")[0]);
        assertEquals(0, ints("signedIncome")[0]);
        for (int i = 0; i < full / step; i++) {
            flush();
        }
        assertArrayEquals("side 2 holds it, in state 3", new int[] {2, 3, -full}, new int[] {tiles[16], tiles[16 + 2], tiles[16 + 3]});
        assertEquals(-ints("income")[0], ints("signedIncome")[0]);
    }

    @Test
    public void anUpgradeShowsItsProgressAndEndsALevelHigherWithMoreYield() throws Throwable {
        int yield = ints("income")[0];
        int[] levels = (int[]) Phone.field(Phone.field(Phone.get("actor.GameState", "instance"), "actor.GameState", "config"), "actor.MapData", "levels");
        tiles[16] = 2;
        tiles[16 + 2] = 7;
        tiles[16 + 3] = (short) -number("fullMeter");
        ints("upgradeStart")[0] = 100;
        ints("upgradeEnd")[0] = 120;
        r3[0] = 110;
        flush();
        assertArrayEquals("half done", new int[] {7, 50, 0}, new int[] {tiles[16 + 2], tiles[16 + 6], tiles[16 + 7]});
        r3[0] = 120;
        flush();
        assertArrayEquals("done: level 1, side 2's state 3", new int[] {3, 100, 1}, new int[] {tiles[16 + 2], tiles[16 + 6], tiles[16 + 7]});
        assertEquals(yield + levels[35], ints("income")[0]);
        assertEquals(-(yield + levels[35]), ints("signedIncome")[0]);
        r3[0] = 200;
        flush();
        assertEquals("ends once", 1, tiles[16 + 7]);
        ints("income")[0] = yield;
    }
}
