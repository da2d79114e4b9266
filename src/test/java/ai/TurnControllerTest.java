/*
 * Runs whole matches through MoveControllerTest's match and step, setting base hit points in field
 * 3 of tiles 0 and 1. The tests then read the end-of-match registers: (3,19) for the state, (3,20)
 * for the winner, (1,19) for the seconds played and (1,7) to (1,18) for the GameState statistics.
 * They also check that a surrender is not overwritten, and that the cooldown table is sized by the
 * latest map's unit slots.
 */
package ai;

import static ai.MoveControllerTest.match;
import static ai.MoveControllerTest.reg;
import static ai.MoveControllerTest.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

import actor.GameState;
import actor.TileAccess;
import app.game.MenuScreen2;

/** TurnController's end of a match, on matches started as in MoveControllerTest. */
public class TurnControllerTest {

    @BeforeClass
    public static void device() throws Exception {
        MoveControllerTest.device();
    }

    @Test
    public void aBaseAtZeroHitPointsEndsTheMatch() throws Exception {
        // hit points of base 1 and base 2, and the winner
        int[][] cases = {{500, 0, 1}, {0, 500, 2}, {0, 0, 1}};
        for (int c = 0; c < cases.length; c++) {
            MoveController m = match();
            for (int i = 0; i < 5; i++) {
                step(m);
            }
            assertEquals("running", 0, reg(3, 19));
            TileAccess.writeTileField(0, 3, (short) cases[c][0]);
            TileAccess.writeTileField(1, 3, (short) cases[c][1]);
            // The clock is read before the deciding step. Seconds are half of it by integer
            // division, so a clock of 5 gives 2.
            int clock = reg(3, 0);
            step(m);
            assertEquals("over", 1, reg(3, 19));
            assertEquals("winner", cases[c][2], reg(3, 20));
            assertEquals("seconds of the game clock", clock / 2, reg(1, 19));
            GameState state = GameState.getInstance();
            // Listed in the order the statistics occupy registers 7 to 18.
            int[] stats = {state.p1SuperweaponShots, state.p2SuperweaponShots, state.p1SuperweaponDamage, state.p2SuperweaponDamage, state.p1Kills, state.p2Kills,
                state.p1UnitsSpawned, state.p2UnitsSpawned, state.p1SteamGathered, state.p2SteamGathered, state.p1IronGathered, state.p2IronGathered};
            for (int i = 0; i < stats.length; i++) {
                assertEquals("stat " + (7 + i), stats[i], reg(1, 7 + i));
            }
            // Register 17 is side 1's gathered iron, which must include the starting money.
            assertTrue("the starting money is counted", reg(1, 17) >= 200);
        }
    }

    @Test
    public void aMatchThatIsOverIsNotDecidedAgain() throws Exception {
        MoveController m = match();
        step(m);
        m.sendSurrender();
        // On its own, this would give side 1 the win, but the surrender's state 3 and winner 2
        // must stand through two more steps.
        TileAccess.writeTileField(1, 3, (short) 0);
        step(m);
        step(m);
        assertEquals(3, reg(3, 19));
        assertEquals("the surrender stands", 2, reg(3, 20));
    }

    @Test
    public void aLaterMatchWithMoreUnitSlotsHasACooldownForEachSlot() throws Exception {
        match();
        byte[] bundle = MenuScreen2.readResource("/res/skirmish/plains.sim");
        // header int 2 (unit slots) after the embedded-images flag and the header length
        bundle[1 + 4 + 2 * 4 + 3] = 28;
        // The second match is loaded after the first so that the static cooldown table has to grow
        // to the new slot count.
        match(bundle);
        assertEquals(28, GameState.getInstance().getConfig().levels[2]);
        Field cooldowns = TurnController.class.getDeclaredField("cooldowns");
        cooldowns.setAccessible(true);
        assertEquals(28, ((int[]) cooldowns.get(null)).length);
    }
}
