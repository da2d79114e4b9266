package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import phone.Phone;

/**
 * The game-over screen (state 6) reads the outcome registers, (3,19) result and (3,20) winner,
 * against the player's side; a campaign (resultType 2) shows the mission script's title instead.
 */
public class GameOverTest {

    /** Enters state 6 again and waits until the screen manager has made the change. */
    private static void enterGameOver() throws Exception {
        Object engine = Phone.get("core.GameCanvas", "engine");
        Phone.type("app.game.ScreenManager").getMethod("notifyHandler", byte.class).invoke(engine, Byte.valueOf((byte) 6));
        long end = System.currentTimeMillis() + 3000;
        while (Phone.field(engine, "core.GameState", "pendingHandler") != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(6, Phone.state());
    }

    private static String message() throws Exception {
        return Phone.field(Phone.module("ModuleGame"), "app.game.GameController", "messageText").toString();
    }

    private static String text(int id) throws Exception {
        return ((String[]) Phone.get("app.game.TextTable", "texts"))[id];
    }

    private static boolean playerWon() throws Exception {
        return ((Boolean) Phone.get("app.game.GameController", "playerWon")).booleanValue();
    }

    @Test
    public void theEndScreenComparesTheWinnerWithThePlayersSide() throws Exception {
        Phone.start();
        assertTrue(Phone.waitFor(27, 10000));
        assertTrue(Phone.startSkirmish("plains"));
        assertEquals("the player is side 1", 1, ((Integer) Phone.type("actor.GameState").getMethod("getActiveSide").invoke(null)).intValue());
        enterGameOver();
        int[] r3 = Phone.register(3);

        // {result, winner, superweapon fired first, text id, player won}
        int[][] cases = {
            {1, 1, 0, 58, 1},
            {1, 2, 0, 60, 0},
            {1, 1, 1, 57, 1},
            {1, 2, 1, 59, 0},
            {3, 1, 0, 58, 1},
            {3, 2, 0, 60, 0},
        };
        for (int i = 0; i < cases.length; i++) {
            int[] c = cases[i];
            r3[19] = c[0];
            r3[20] = c[1];
            Phone.set("app.game.GameController", "superweaponFiredFirst", Boolean.valueOf(c[2] == 1));
            enterGameOver();
            assertTrue("case " + i + ": " + message(), message().indexOf(text(c[3])) >= 0);
            assertEquals("case " + i, c[4] == 1, playerWon());
        }
        Phone.set("app.game.GameController", "superweaponFiredFirst", Boolean.FALSE);

        // A campaign shows the title the mission script set, or the default end title.
        Phone.set("app.game.GameController", "resultType", Integer.valueOf(2));
        Phone.set("app.hud.ScriptRunner", "gameTitle", "Objective met");
        enterGameOver();
        assertTrue(message(), message().indexOf("Objective met") >= 0);
        Phone.set("app.hud.ScriptRunner", "gameTitle", " ");
        enterGameOver();
        assertTrue(message(), message().indexOf(text(56)) >= 0);
        Phone.set("app.game.GameController", "resultType", Integer.valueOf(0));

        // The skirmish result screen takes the same decision: here the opponent won.
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(36, 3000));
        assertEquals(Boolean.FALSE, Phone.field(Phone.module("ModuleMenu176x220"), "app.game.MenuScreen2", "resultWon"));
    }
}
