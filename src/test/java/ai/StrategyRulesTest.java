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
        assertFalse("no air units", SkirmishAI.compareAirPower(1, 2));
        // types 3 and 7 fly, with attack 16
        spawn(3, 1, 80, 296);
        assertTrue(SkirmishAI.compareAirPower(1, 2));
        int a = spawn(7, 2, 392, 56);
        int b = spawn(7, 2, 392, 56);
        assertFalse(SkirmishAI.compareAirPower(1, 2));
        kill(m, a);
        kill(m, b);
        assertTrue("the dead do not count", SkirmishAI.compareAirPower(1, 2));
    }

    /** Settings of the shipped condition script (one unit of type 5 for side 2 at 392, 56), no wait, and the given command pages. */
    private static SequenceRunner conditionScript(byte[][] commands) {
        byte[][] settings = {{1, 1, 1}, {1, 3, 0, 5}, {1, 4, 1, (byte) 136, 0, 56}, {1, 5, 0, 1}, {1, 6, 0, 0}, {1, 7, 0, 2}};
        byte[][] pages = new byte[settings.length + commands.length][];
        System.arraycopy(settings, 0, pages, 0, settings.length);
        System.arraycopy(commands, 0, pages, settings.length, commands.length);
        SequenceRunner runner = new SequenceRunner();
        runner.loadCommands(pages, null);
        return runner;
    }

    @Test
    public void aConditionScriptRunsOnAfterItsLastCommandPage() throws Exception {
        // the last page sets the capture sequence to control points 0 and 1; or no command page
        byte[][][] commands = {{{8, 0, 1}}, {}};
        for (int c = 0; c < commands.length; c++) {
            MoveController m = match();
            step(m);
            SequenceRunner runner = conditionScript(commands[c]);
            Thread.sleep(5);
            runner.execute(null);
            assertEquals("its unit is out", 5, UnitData.getUnitShort(14, 16777221));
            runner.execute(null);
            assertEquals(commands[c].length, runner.pageIndex);
            // with its unit dead, the next capture interval (one second) sends a new one
            kill(m, 14);
            runner.execute(null);
            step(m);
            Thread.sleep(1100);
            runner.execute(null);
            assertTrue(UnitData.isUnitActive(14));
        }
    }
}
