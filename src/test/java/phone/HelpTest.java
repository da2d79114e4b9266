package phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class HelpTest {

    private static Object menu() throws Exception {
        return Phone.module("ModuleMenu176x220");
    }

    private static int scrollOffset() throws Exception {
        return ((Integer) Phone.field(menu(), "app.game.MenuScreen2", "scrollOffset")).intValue();
    }

    /** Opens the text of the menu row that is downs rows below the cursor. */
    private static void open(int downs, String file) throws Exception {
        for (int i = 0; i < downs; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertTrue(file + " opens", Phone.waitFor(17, 2000));
        String text = new DataInputStream(HelpTest.class.getResourceAsStream(file)).readUTF();
        assertTrue(file + " shown", ((String) Phone.get("app.game.MenuScreen2", "helpText")).startsWith(text));
    }

    private static void back() throws Exception {
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue("back returns to the menu", Phone.waitFor(27, 2000));
    }

    @Test
    public void helpAndAboutOpenScrollAndGoBack() throws Exception {
        Phone.start();
        assertTrue(Phone.waitFor(27, 10000));
        // The menu works out its rows on its first paint; keys before that move the cursor wrongly.
        while (((Integer) Phone.field(menu(), "app.game.MenuScreen2", "visibleRows")).intValue() == 0) {
            Thread.sleep(50);
        }
        open(3, "/res/help.txt");
        Phone.press(Phone.DOWN);
        assertTrue("the help scrolls down", scrollOffset() < 0);
        Phone.press(Phone.LEFT);
        assertEquals("left goes to the top", 0, scrollOffset());
        back();
        // The about text fits on the screen.
        open(1, "/res/about.txt");
        back();
    }
}
