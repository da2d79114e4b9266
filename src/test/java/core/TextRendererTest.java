package core;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * TextRenderer's tagged message text, with the game's own tags: "<1w>" white by default and "<1r>"
 * red, closed by "<1/r>". The phone is started only for its display device (fonts); the renderer
 * runs in this test's own copy of the game's classes.
 */
public class TextRendererTest {

    private static final int RED = 0xFF0000;

    @BeforeClass
    public static void device() throws Exception {
        phone.Phone.start();
        TextRenderer.defaultTagName = "<1w>";
        TextRenderer.getInstance().registerTag("<1w>", TextRenderer.makeColor(0, 0, 0xFFFFFF));
        TextRenderer.getInstance().registerTag("<1r>", TextRenderer.makeColor(0, 0, RED));
    }

    /** Clears block 0's tags as the game's message box does, then draws the text as redAgain. */
    private static String red(String text) {
        Arrays.fill(TextRenderer.getInstance().tagInfo[0], 0);
        return redAgain(text);
    }

    /** Lays out and draws the text in block 0 as the message box does; returns the characters drawn in red. */
    private static String redAgain(String text) {
        TextRenderer renderer = TextRenderer.getInstance();
        renderer.layoutText(renderer.parseTags(text, (byte) 0), 176, 648, (byte) 0);
        final StringBuffer red = new StringBuffer();
        renderer.drawText(new Graphics() {
            private int color;

            public void setColor(int rgb) {
                color = rgb;
            }

            public void drawChar(char c, int x, int y, int anchor) {
                if (color == RED) {
                    red.append(c);
                }
            }
        }, null, 0, 0, 176, 1000, 4744, (byte) 0);
        return red.toString();
    }

    @Test
    public void linesEndingInCarriageReturnAndLineFeedKeepLaterTagsInPlace() {
        assertEquals("cd", red("ab\r\n<1r>cd<1/r>"));
        assertEquals("xyz", red("a\r\nb\r\nc\r\n<1r>xyz<1/r>"));
    }

    @Test
    public void aLineIsDrawnInItsStartingStyleUpToItsFirstTag() {
        assertEquals("cd", red("Title\nab<1r>cd<1/r>"));
        // a red span closed on the second line
        assertEquals("ab cd", red("<1r>ab\ncd<1/r>ef"));
    }

    @Test
    public void aNewTextReplacesTheTagsOfTheLastOne() {
        assertEquals("de", red("abc<1r>de<1/r>"));
        assertEquals("xy", redAgain("<1r>xy<1/r>z"));
    }
}
