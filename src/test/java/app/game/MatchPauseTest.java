package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

import phone.Phone;

/**
 * While paused the match stands still: the clock (3,0) in half-second ticks and the units keep
 * their values, the pause total that the AI's start delays subtract counts the whole pause even
 * when a call hides the game meanwhile, and the result's time (1,19) leaves the pause out. A
 * surrender's ending is not paused by the phone hiding the game.
 */
public class MatchPauseTest {

    private static boolean paused() throws Exception {
        return ((Boolean) Phone.get("app.game.GameController", "paused")).booleanValue();
    }

    /** Moves the pause menu's cursor to the row (0 resume, 1 sound, 2 quit) and chooses it. */
    private static void choose(int row) throws Exception {
        while (((Integer) Phone.field(Phone.module("ModuleGame"), "app.game.GameController", "menuIndex")).intValue() != row) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void aPausedMatchStandsStillAndItsTimeIsLeftOutOfTheResult() throws Exception {
        Phone.start();
        assertTrue(Phone.waitFor(27, 10000));
        assertTrue(Phone.startSkirmish("plains"));
        long start = System.currentTimeMillis();

        Phone.press(Phone.SOFT_LEFT);
        Phone.press('9');
        assertTrue(Phone.waitFor(52, 3000));
        long pauseStart = System.currentTimeMillis();
        int clock = Phone.register(3)[0];
        short[] units = (short[]) Phone.shorts(4).clone();
        Thread.sleep(2500);
        // A call meanwhile hides the game and shows it again.
        Object canvas = Phone.get("core.MIDlet", "canvas");
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(new Form("call"));
        Thread.sleep(2500);
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent((Displayable) canvas);
        assertTrue(Phone.waitFor(52, 3000));
        assertEquals("the clock stands", clock, Phone.register(3)[0]);
        assertArrayEquals("the units stand", units, Phone.shorts(4));

        // Quit, then no: play goes on unpaused.
        choose(2);
        assertTrue(Phone.waitFor(46, 3000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(5, 3000));
        long pauseSpan = System.currentTimeMillis() - pauseStart;
        assertFalse(paused());
        long total = ((Long) Phone.get("app.game.GameController", "totalPauseTime")).longValue();
        assertTrue("the AI's delays leave out the whole pause, " + total + " ms", total >= 5000);
        long end = System.currentTimeMillis() + 5000;
        while (Phone.register(3)[0] == clock && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue("the clock runs again", Phone.register(3)[0] > clock);

        // Surrender; the command bar is still open.
        assertEquals(Boolean.TRUE, Phone.get("app.game.GameController", "commandMode"));
        Phone.press('9');
        assertTrue(Phone.waitFor(52, 3000));
        choose(2);
        assertTrue(Phone.waitFor(46, 3000));
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        long played = System.currentTimeMillis() - start - pauseSpan;
        assertTrue(Phone.waitFor(5, 3000));

        // A call during the ending does not open the pause menu.
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(new Form("call"));
        Thread.sleep(500);
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent((Displayable) canvas);
        Thread.sleep(500);
        assertFalse(paused());
        assertTrue("the ending plays on to game over", Phone.waitFor(6, 40000));

        int seconds = Phone.register(1)[19];
        assertTrue("result time " + seconds + " s, played " + played + " ms", seconds * 1000 <= played + 1000);
    }
}
