package actor;

import static org.junit.Assert.assertArrayEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GameData's unit looks read from res/variants/ua.dat: the shipped looks, written with each variant
 * started by its marker and no empty variant before the next unit's marker.
 */
public class GameDataTest {

    @BeforeClass
    public static void data() {
        core.GameCanvas.engine = new app.game.ScreenManager();
        Timer.dataFolder = "/variants/";
    }

    @Test
    public void eachUnitsFlagsStartAtItsOwnFirstSlot() {
        byte[] flags = new byte[36];
        System.arraycopy(GameData.unitFlags, 0, flags, 0, flags.length);
        byte[] unit = {16, 16, 4, 8, 15, 2};
        byte[] hq = {32, 32, 4, 16, 31, 2};
        for (int s = 0; s < 6; s++) {
            byte[] set = new byte[6];
            System.arraycopy(flags, s * 6, set, 0, 6);
            assertArrayEquals("set " + s, s == 4 ? hq : unit, set);
        }
        assertArrayEquals("idle frames of the last set", new int[] {0}, GameData.unitVariants[5][0][0]);
    }
}
