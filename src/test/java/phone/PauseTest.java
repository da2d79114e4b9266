/*
 * Pauses a skirmish in three ways and checks that each leads to the pause menu (52) with
 * GameController.paused set. The three ways are slot 9, another Displayable taking the screen, and
 * the MIDlet's pauseApp followed by startApp. FIRE on the first pause row resumes play (5). The
 * later rows are then used in order: one toggles sound without leaving the menu, and the next asks
 * to surrender. Confirming the surrender ends the match with side 2 as the winner.
 */
package phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {

    private static boolean paused() throws Exception {
        return ((Boolean) Phone.get("app.game.GameController", "paused")).booleanValue();
    }

    @Test
    public void slotNineOrThePhoneHidingTheGamePausesAndQuitSurrenders() throws Exception {
        Phone.start();
        assertTrue(Phone.waitFor(27, 10000));
        assertTrue("skirmish in play", Phone.startSkirmish("plains"));

        Phone.press(Phone.SOFT_LEFT);
        // SOFT_LEFT comes first, then the digit, which the assertion shows opens the pause menu.
        Phone.press('9');
        assertTrue("slot 9 opens the pause menu", Phone.waitFor(52, 3000));
        assertTrue(paused());
        Phone.press(Phone.FIRE);
        assertTrue("resume", Phone.waitFor(5, 3000));
        assertFalse(paused());

        // A call takes the screen: the canvas is hidden, then shown again.
        Object canvas = Phone.get("core.MIDlet", "canvas");
        // Setting a Form as current hides the canvas, as an incoming call would.
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent(new Form("call"));
        assertTrue("hiding the game pauses it", Phone.waitFor(52, 3000));
        assertTrue(paused());
        // The saved canvas is shown again, and FIRE then resumes from the pause menu.
        MIDletBridge.getMIDletAccess().getDisplayAccess().setCurrent((Displayable) canvas);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(5, 3000));

        // The phone pauses the MIDlet and starts it again.
        MIDletBridge.getMIDletAccess().pauseApp();
        // The match must still be paused after startApp, rather than resumed by it.
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue("pauseApp leaves the match in the pause menu", Phone.waitFor(52, 3000));
        assertTrue(paused());

        // The current value is read first, so the test holds whichever setting the earlier tests
        // left.
        boolean sound = ((Boolean) Phone.get("core.GameCanvas", "soundEnabled")).booleanValue();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals("sound toggled", !sound, ((Boolean) Phone.get("core.GameCanvas", "soundEnabled")).booleanValue());
        // Toggling sound keeps the game in the pause menu.
        assertEquals(52, Phone.state());

        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue("quit asks to surrender", Phone.waitFor(46, 3000));
        // LEFT moves to the answer whose FIRE ends the match, as the next wait checks.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        assertTrue("surrender ends the match", Phone.waitFor(6, 40000));
        // Field 19 of register 3 is 3 after a surrender, and field 20 names the winning side.
        assertEquals(3, Phone.register(3)[19]);
        assertEquals("the opponent wins", 2, Phone.register(3)[20]);
        assertFalse(((Boolean) Phone.get("app.game.GameController", "playerWon")).booleanValue());
    }
}
