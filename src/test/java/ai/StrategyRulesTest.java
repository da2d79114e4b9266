package ai;

import static ai.MoveControllerTest.match;
import static ai.MoveControllerTest.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import actor.UnitData;

/**
 * The AI's measures of the two sides and its condition script, on matches started as in
 * MoveControllerTest: units 0 and 1 of side 1 and 12 and 13 of side 2 stand at the start.
 */
public class StrategyRulesTest {

    @BeforeClass
    public static void device() throws Exception {
        MoveControllerTest.device();
    }

    /** A unit of the given type and side placed at x, y. */
    private static int spawn(int type, int side, int x, int y) {
        int u = UnitData.spawnUnit((short) type, (short) side, (short) x, (short) y, true, true);
        assertTrue(UnitData.isUnitActive(u));
        return u;
    }

    private static void kill(MoveController m, int u) {
        UnitData.setUnitShort(u, 16777224, (short) 0);
        step(m);
        assertFalse(UnitData.isUnitActive(u));
    }

    @Test
    public void theEnemyPowerNearAPointCountsEveryUnitInTheBox() throws Exception {
        MoveController m = match();
        step(m);
        // units 0 and 1 (type 1, ground damage 15 each) and three of type 4 (55 each)
        for (int i = 0; i < 3; i++) {
            spawn(4, 1, 80, 296);
        }
        Method power = ScriptedStrategy.class.getDeclaredMethod("computeEnemyPower", SkirmishAI.class, short.class, short.class, short.class);
        power.setAccessible(true);
        Object p = power.invoke(new ScriptedStrategy((byte) 0), new SkirmishAI(new Vector()), (short) 80, (short) 296, (short) 120);
        assertEquals(2 * 15 + 3 * 55, ((Short) p).intValue());
    }

    @Test
    public void theAirPowerOfEachSideAddsItsOwnLiveAirUnits() throws Exception {
        MoveController m = match();
        step(m);
        assertFalse("no air units", SkirmishAI.compareAirPower2(1, 2));
        // types 3 and 7 fly, with attack 16
        spawn(3, 1, 80, 296);
        assertTrue(SkirmishAI.compareAirPower2(1, 2));
        int a = spawn(7, 2, 392, 56);
        int b = spawn(7, 2, 392, 56);
        assertFalse(SkirmishAI.compareAirPower2(1, 2));
        kill(m, a);
        kill(m, b);
        assertTrue("the dead do not count", SkirmishAI.compareAirPower2(1, 2));
    }

}
