/*
 * Plays two skirmishes against the AI from the main menu to the result screen, each with a
 * different map, faction and difficulty. startSkirmish walks the menus and watches the versus
 * countdown. awaitAIBuild lets the AI act, and destroyBase zeroes a base's health in register 6
 * and waits for the ending. checkResult compares the result screen's fields with the statistics in
 * register 1. The first match is won on easy by destroying side 2's base; the second is lost on
 * hard by destroying side 1's.
 */
package phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkirmishTest {

    private static Object menuField(String name) throws Exception {
        return Phone.field(Phone.module("ModuleMenu176x220"), "app.game.MenuScreen2", name);
    }

    /**
     * Main menu row 1, the map after `mapSteps` presses of right, the player's faction after
     * `factionSteps`, the opponent's first faction, difficulty row `level`; returns the map key.
     */
    private static String startSkirmish(int mapSteps, int factionSteps, int level) throws Exception {
        assertTrue("main menu", Phone.waitFor(27, 10000));
        int[] row = (int[]) menuField("offlineSelection");
        // The row is offlineSelection[0] + [1], read from the same array each time, so the loop
        // relies on the game updating it as the cursor moves; from row 3 it presses UP twice.
        while (row[0] + row[1] != 1) {
            Phone.press(row[0] + row[1] < 1 ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.FIRE);
        assertTrue("map choice", Phone.waitFor(19, 3000));
        Object[][] maps = (Object[][]) Phone.get("app.game.MenuScreen2", "mapList");
        // Exactly two maps are expected, each with a preview in column 0 and a non-empty
        // description in column 4.
        assertEquals(2, maps.length);
        for (int i = 0; i < maps.length; i++) {
            assertNotNull("preview", maps[i][0]);
            assertTrue("description", ((String) maps[i][4]).length() > 0);
        }
        for (int i = 0; i < mapSteps; i++) {
            Phone.press(Phone.RIGHT);
        }
        int[] map = (int[]) menuField("mapSelection");
        // Column 1 of the selected mapList row is the map key, which the match later reports as
        // nameSideTwo.
        String key = (String) maps[map[0] + map[1]][1];
        Phone.press(Phone.FIRE);
        assertTrue("faction choice", Phone.waitFor(20, 3000));
        for (int i = 0; i < factionSteps; i++) {
            Phone.press(Phone.RIGHT);
        }
        // The first FIRE takes the player's faction; the second keeps the opponent's first
        // faction.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue("difficulty", Phone.waitFor(47, 3000));
        for (int i = 0; i < level; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);

        // the versus screen counts down (drawn once the match has loaded), then the match
        boolean countdown = false;
        long end = System.currentTimeMillis() + 30000;
        // The countdown only counts if it is seen in state 20 with phase 3 to 5 after matchLoading
        // has cleared, so a versus screen shown during loading does not pass.
        while (Phone.state() != 5 && System.currentTimeMillis() < end) {
            int phase = ((Integer) Phone.get("app.game.MenuScreen2", "phase")).intValue();
            countdown |= Phone.state() == 20 && phase >= 3 && phase <= 5
                    && !((Boolean) Phone.get("app.game.GameController", "matchLoading")).booleanValue();
            Thread.sleep(50);
        }
        assertTrue("count-down", countdown);
        assertEquals("playing", 5, Phone.state());
        assertEquals(key, Phone.get("actor.GameState", "nameSideTwo"));
        return key;
    }

    /** Lets the match run until the AI (side 2) puts an order into its production queue (register 5 from 30). */
    private static void awaitAIBuild() throws Exception {
        long end = System.currentTimeMillis() + 40000;
        // Register 5 stays 0 from index 30 until the AI queues an order.
        while (Phone.register(5)[30] == 0) {
            assertTrue("the AI orders a unit", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    /**
     * The base of side `side` at 0 hit points (tile field 3); the game's turn ends the match.
     * Returns the game clock (3,0) when it ended.
     */
    private static int destroyBase(int side) throws Exception {
        // Side 1's health is at index 3 and side 2's at 8 + 3 = 11.
        Phone.shorts(6)[(side - 1) * 8 + 3] = 0;
        long end = System.currentTimeMillis() + 10000;
        // Polling every 20 ms reads the clock close to the moment field 19 marks the end.
        while (Phone.register(3)[19] == 0) {
            assertTrue("the match ends", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        int clock = Phone.register(3)[0];
        // the match plays its ending first
        assertTrue("game over", Phone.waitFor(6, 30000));
        Phone.press(Phone.FIRE);
        assertTrue("result screen", Phone.waitFor(36, 5000));
        return clock;
    }

    private static void checkResult(int clock, boolean won) throws Exception {
        int[] stats = Phone.register(1);
        assertEquals(won, ((Boolean) menuField("resultWon")).booleanValue());
        int seconds = stats[19];
        assertTrue("match time " + seconds, seconds > 0);
        // The clock counts half-seconds: a clock of 61 gives 30, so 29 to 31 recorded seconds
        // pass.
        assertTrue("the half-second clock " + clock + " in seconds: " + seconds, Math.abs(clock / 2 - seconds) <= 1);
        // A match of 75 s must show 1 minute and 15 seconds.
        assertEquals(seconds, ((Integer) menuField("resultMinutes")).intValue() * 60 + ((Integer) menuField("resultSeconds")).intValue());
        Object[][] rows = (Object[][]) menuField("resultRows");
        assertEquals(6, rows.length);
        assertTrue("the starting money is counted", stats[17] > 0);
        // Row 0 shows stats 17 and 18 as text, and row 5 shows stat 7 followed by " x".
        assertEquals(String.valueOf(stats[17]), rows[0][0]);
        assertEquals(String.valueOf(stats[18]), rows[0][2]);
        assertEquals(stats[7] + " x", rows[5][0]);
    }

    @Test
    public void twoSkirmishesAgainstTheAIEndOnTheResultScreen() throws Exception {
        Phone.start();

        String first = startSkirmish(1, 0, 0);
        // Difficulty row 0 gives a 7000 ms AI script period; row 2 below gives 2000 ms.
        assertEquals("easy", 7000L, Phone.get("ai.SkirmishAI", "scriptPeriod"));
        awaitAIBuild();
        int clock = destroyBase(2);
        assertEquals("winner", 1, Phone.register(3)[20]);
        checkResult(clock, true);
        Phone.press(Phone.FIRE);
        assertTrue("back to the menu", Phone.waitFor(27, 5000));
        // Returning to the menu must clear the static match instance.
        assertNull("the match is released", Phone.get("actor.GameState", "instance"));

        // No right press keeps the other map, and one press gives the player faction 2, as the
        // next assertions check.
        String second = startSkirmish(0, 1, 2);
        assertFalse(first.equals(second));
        assertEquals("player faction", 2, Phone.register(1)[3]);
        assertEquals("opponent faction", 1, Phone.register(1)[4]);
        assertEquals("hard", 2000L, Phone.get("ai.SkirmishAI", "scriptPeriod"));
        long end = System.currentTimeMillis() + 20000;
        // Waiting for 4 half-seconds makes the match last long enough for checkResult's seconds >
        // 0.
        while (Phone.register(3)[0] < 4) {
            assertTrue("the clock runs", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        clock = destroyBase(1);
        assertEquals("winner", 2, Phone.register(3)[20]);
        checkResult(clock, false);
        Phone.press(Phone.FIRE);
        assertTrue("back to the menu", Phone.waitFor(27, 5000));
    }
}
