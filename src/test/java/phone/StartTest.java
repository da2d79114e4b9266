/*
 * Starts the MIDlet and checks the splash (state 0), then the main menu (27). It then answers the
 * exit question (38) twice: SOFT_RIGHT returns to the menu, and FIRE stops the game loop.
 */
package phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashLeadsToTheMainMenuAndTheRightSoftKeyQuits() throws Exception {
        Phone.start();
        assertEquals(0, Phone.state());
        assertTrue("main menu after the splash", Phone.waitFor(27, 10000));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("exit question", Phone.waitFor(38, 2000));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("no goes back to the menu", Phone.waitFor(27, 2000));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(38, 2000));
        Phone.press(Phone.FIRE);
        // Quitting leaves no state to wait for, so a fixed pause lets the loop finish before
        // running is read.
        Thread.sleep(500);
        Object canvas = Phone.get("core.MIDlet", "canvas");
        assertFalse("the game loop has stopped", ((Boolean) Phone.field(canvas, "core.GameCanvas", "running")).booleanValue());
    }
}
