package ai;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import actor.MapView;
import actor.UnitData;

/**
 * The AI's unit scripts in a local plains match (MoveControllerTest's): the capture group (side
 * 2's units 12 and 13, next to its rally point 1) and the holding area. Checkpoint 0 is at
 * 136,88, far from both homes.
 */
public class UnitScriptsTest {

    private MoveController match;
    private SkirmishAI ai;
    private MapView view;

    @BeforeClass
    public static void device() throws Exception {
        MoveControllerTest.device();
    }

    @Before
    public void plains() throws Exception {
        match = MoveControllerTest.match();
        MoveControllerTest.step(match);
        ai = match.session.skirmishAI;
        ai.elapsedTime = 50;
        view = MapView.getInstance();
        // the first commander row: the group moves where its power is at least 1100 / 1024 of the enemy's
        Field commander = SkirmishAI.class.getDeclaredField("commanderType");
        commander.setAccessible(true);
        commander.set(null, Byte.valueOf((byte) 0));
    }

    private CaptureScript group(byte[][] pages) {
        CaptureScript capture = new CaptureScript();
        capture.loadScript(pages, ai);
        capture.assignSlot((byte) 12);
        capture.assignSlot((byte) 13);
        return capture;
    }

    private static int[] destination(int unit) {
        return new int[] {UnitData.getUnitShort(unit, 16777218), UnitData.getUnitShort(unit, 16777219)};
    }

    @Test
    public void aGroupOfTwoHeadsForItsOnlyCheckpointPastOneEnemyUnitOfTheSameStrength() throws Exception {
        // side 1's unit 0 (ground damage 15, as each unit of the group) stands at the checkpoint
        UnitData.setUnitShort(0, 16777228, (short) view.checkpointX[0]);
        UnitData.setUnitShort(0, 16777229, (short) view.checkpointY[0]);
        CaptureScript capture = group(new byte[][] {{1, 1, 2}, {8, 0}, {9}});
        // the sequence page, the start page, the count-down, then the checkpoint
        for (int i = 0; i < 4; i++) {
            capture.execute(ai);
        }
        int[] point = {view.checkpointX[0], view.checkpointY[0]};
        assertArrayEquals(point, destination(12));
        assertArrayEquals(point, destination(13));
    }

    @Test
    public void theGlobalAlarmStopsEveryUnitOfTheGroupNearTheRallyPoint() throws Exception {
        CaptureScript capture = group(new byte[][] {{1, 1, 2}, {1, 2, 0, 3}, {8, 0, 1}, {9}});
        match.queueMove((short) 12, (short) view.getX(12), (short) view.getY(12), (short) 136, (short) 88, false);
        match.queueMove((short) 13, (short) view.getX(13), (short) view.getY(13), (short) 136, (short) 88, false);
        ai.globalSos = true;
        capture.execute(ai);
        assertArrayEquals(new int[] {view.getX(12), view.getY(12)}, destination(12));
        assertArrayEquals(new int[] {view.getX(13), view.getY(13)}, destination(13));
    }

    @Test
    public void scriptsWithoutCommandPagesStillDoTheirOtherWork() throws Exception {
        // the plains holding-area settings, held for no time, with no command page after them
        HoldingAreaController holding = new HoldingAreaController();
        holding.loadCommands(new byte[][] {{1, 1, 0}, {1, 2, 2}, {1, 3, 0}, {1, 4, 0, 6, 0, 5}, {1, 5, 1, (byte) 136, 0, 56},
            {1, 6, 0, 90}, {1, 7, 1, 72, 0, 120}, {1, 8}, {1, 9, 0, 0}, {1, 10, 0, 3}, {1, 11, 0}, {1, 12, 0, 2}}, ai);
        Thread.sleep(5);
        holding.execute(ai);
        assertTrue("its two units are out", UnitData.isUnitActive(14) && UnitData.isUnitActive(15));

        // a full capture group with nothing to read: the call ends normally
        group(new byte[][] {{1, 1, 2}, {1, 2, 0, 3}}).execute(ai);
    }
}
