/*
 * Plays two matches to their end by setting a base's health to zero in register 6, then follows
 * the screens each ending leads to. The won skirmish goes through game over (6) and the skirmish
 * result screen (36) back to the menus (27). The lost campaign mission goes from game over
 * straight back to the campaign list (50). Each step waits on a state id, because waitFor only
 * returns false when its time runs out.
 */
package phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class EndOfMatchTest {

    /**
     * The static field is read by reflection and must hold a boolean, or the cast fails.
     */
    private static boolean playerWon() throws Exception {
        return ((Boolean) Phone.get("app.game.GameController", "playerWon")).booleanValue();
    }

    @Test
    public void aDestroyedBaseEndsTheMatchAndItsModeLeadsOn() throws Exception {
        Phone.start();
        assertTrue(Phone.waitFor(27, 10000));
        assertTrue("skirmish in play", Phone.startSkirmish("plains"));
        // Health (field 3) of the opponent's base, tile 1.
        Phone.shorts(6)[8 + 3] = 0;
        // Register 6 holds 8 fields per base and control point, so tile 1's health is at index 8 +
        // 3 = 11; the game notices it on its own turn, so the wait allows 40 s.
        assertTrue("game over", Phone.waitFor(6, 40000));
        assertTrue("win", playerWon());
        Phone.press(Phone.FIRE);
        assertTrue("skirmish result screen", Phone.waitFor(36, 3000));
        assertTrue(((Boolean) Phone.field(Phone.module("ModuleMenu176x220"), "app.game.MenuScreen2", "resultWon")).booleanValue());
        Phone.press(Phone.FIRE);
        assertTrue("menus", Phone.waitFor(27, 3000));

        // Another match, a campaign mission on another map, lost.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue("campaign list", Phone.waitFor(50, 3000));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue("briefing", Phone.waitFor(17, 3000));
        Phone.press(Phone.FIRE);
        assertTrue("mission text", Phone.waitFor(43, 40000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(5, 3000));
        assertEquals("two bases and the mission's two control points", 4, ((Vector) Phone.get("app.game.GameController", "heroes")).size());
        // Field 19 of register 3 is nonzero once a match has ended, so 0 shows the first match's
        // result did not carry over.
        assertEquals("a new match", 0, Phone.register(3)[19]);
        // Index 0 * 8 + 3 zeroes tile 0's health, which the assertion below shows loses the match.
        Phone.shorts(6)[3] = 0;
        assertTrue("game over", Phone.waitFor(6, 40000));
        assertFalse("loss", playerWon());
        Phone.press(Phone.FIRE);
        assertTrue("a lost mission goes back to the campaign list", Phone.waitFor(50, 3000));
    }
}
