package phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CampaignTest {

    private static Object menu() throws Exception {
        Hashtable modules = (Hashtable) Phone.field(Phone.get("core.GameCanvas", "engine"), "core.GameState", "attributes");
        return modules.get("ModuleMenu176x220");
    }

    /**
     * Main menu row 0, the first campaign, Easy: the mission list with its unlocked missions. A
     * name given is the first mission's name in the list.
     */
    private static String[] openMissionList(String firstMission) throws Exception {
        assertTrue("main menu", Phone.waitFor(27, 10000));
        Phone.press(Phone.FIRE);
        assertTrue("campaign list", Phone.waitFor(50, 3000));
        Phone.press(Phone.FIRE);
        assertTrue("difficulty", Phone.waitFor(47, 3000));
        if (firstMission != null) {
            Object first = ((Vector) Phone.field(Phone.get("app.game.MenuScreen2", "currentCampaign"), "app.game.SplashItem", "missions")).elementAt(0);
            Phone.type("app.game.MissionEntry").getDeclaredField("name").set(first, firstMission);
        }
        Phone.press(Phone.FIRE);
        assertTrue("mission list", Phone.waitFor(51, 3000));
        // the list's page size is worked out on its first paint
        while (((Integer) Phone.field(menu(), "app.game.MenuScreen", "visibleRowCount")).intValue() == 0) {
            Thread.sleep(50);
        }
        return (String[]) Phone.field(menu(), "app.game.MenuScreen2", "missionNames");
    }

    private static Object mission(String name) throws Exception {
        return Phone.field(Phone.get("app.game.MenuScreen2", "currentMission"), "app.game.MissionEntry", name);
    }

    @Test
    public void winningMissionOneShowsTheEndTextAndUnlocksMissionTwoForGood() throws Throwable {
        Phone.start();
        // a mission name without a colon is drawn as its label with an empty line below
        assertEquals(1, openMissionList("Outpost").length);
        Phone.call(menu(), "app.game.MenuScreen", "paintItem", Image.createImage(176, 220).getGraphics(), (byte) 0, (byte) 51);
        Phone.press(Phone.FIRE);
        assertTrue("briefing", Phone.waitFor(17, 3000));
        assertEquals(6, Phone.get("app.game.MenuScreen2", "contentPage"));
        assertEquals(mission("beginText"), Phone.get("app.game.MenuScreen2", "helpText"));
        // the briefing scrolls by, the map loads and the mission script shows its text
        assertTrue("mission text", Phone.waitFor(43, 40000));
        Phone.press(Phone.FIRE);
        assertTrue("playing", Phone.waitFor(5, 3000));

        // the objective: the enemy base (tile 1) destroyed by the game's own damage rule
        Method damage = Phone.type("ai.TurnController").getDeclaredMethod("applyDamage", int.class, int.class, boolean.class);
        damage.setAccessible(true);
        damage.invoke(null, 1, 10000, true);
        assertTrue("the mission ends", Phone.waitFor(6, 40000));
        assertEquals(Boolean.TRUE, Phone.get("app.game.GameController", "playerWon"));
        assertEquals("Victory", Phone.get("app.hud.ScriptRunner", "gameTitle"));
        Phone.press(Phone.FIRE);
        assertTrue("end text", Phone.waitFor(17, 3000));
        assertEquals(7, Phone.get("app.game.MenuScreen2", "contentPage"));
        assertEquals(mission("endText"), Phone.get("app.game.MenuScreen2", "helpText"));
        assertEquals("mission 2 unlocked", 1, Phone.get("app.game.MenuScreen2", "missionProgress"));

        Phone.restart();
        assertEquals("still unlocked after a restart", 2, openMissionList(null).length);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue("briefing", Phone.waitFor(17, 3000));
        assertEquals("Mission 2: River", mission("name"));
    }
}
