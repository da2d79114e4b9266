/*
 * Toggles sound in the options menu and checks that the choice survives restarts. Each check reads
 * both the first options label and GameCanvas.soundEnabled. Phone.restart quits the MIDlet and
 * starts it again with the same record stores, so the second start must show the saved "Sound On".
 * The third start must show "Sound Off" after the stored record is overwritten.
 */
package phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

    private static Object menu() throws Exception {
        return Phone.module("ModuleMenu176x220");
    }

    private static String optionsLabel() throws Exception {
        // Row 0 of the options is the sound row; its label names the current setting.
        return ((String[]) Phone.field(menu(), "app.game.MenuScreen2", "optionLabels"))[0];
    }

    /**
     * Two DOWN presses from the first menu row, then FIRE, reach the options (state 28).
     */
    private static void openOptions() throws Exception {
        assertTrue("main menu", Phone.waitFor(27, 10000));
        // The menu works out its rows on its first paint; keys before that move the cursor wrongly.
        while (((Integer) Phone.field(menu(), "app.game.MenuScreen2", "visibleRows")).intValue() == 0) {
            Thread.sleep(50);
        }
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue("options", Phone.waitFor(28, 2000));
    }

    @Test
    public void soundIsToggledSavedAndStillSetAfterRestarts() throws Exception {
        Phone.start();
        openOptions();
        assertEquals("Sound Off", optionsLabel());
        // FIRE on the sound row flips the setting and its label at once.
        Phone.press(Phone.FIRE);
        assertEquals("Sound On", optionsLabel());
        assertEquals(Boolean.TRUE, Phone.get("core.GameCanvas", "soundEnabled"));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("back to the menu", Phone.waitFor(27, 2000));

        // The MIDlet quits as the phone would close it, so only what was written to the record
        // store can bring the setting back.
        Phone.restart();
        openOptions();
        assertEquals("still on after a restart", "Sound On", optionsLabel());
        assertEquals(Boolean.TRUE, Phone.get("core.GameCanvas", "soundEnabled"));
        // Now the record exists and is overwritten.
        Phone.press(Phone.FIRE);
        Phone.restart();
        openOptions();
        assertEquals("off after the next restart", "Sound Off", optionsLabel());
    }
}
