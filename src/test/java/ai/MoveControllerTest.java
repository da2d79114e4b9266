package ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import actor.GameState;
import actor.MapView;
import actor.UnitData;
import app.game.GameController;
import app.game.GameStateController;
import app.game.MenuScreen2;

/**
 * MoveController's local match: the half-second clock and the orders it applies. The phone is
 * started only for its display device (the map view draws into images); the matches here run in
 * this test's own copy of the game's classes, started the way the skirmish menus start them.
 */
public class MoveControllerTest {

    @BeforeClass
    public static void device() throws Exception {
        phone.Phone.start();
        core.GameCanvas.engine = new app.game.ScreenManager();
        // the screen size the canvas gives the game
        core.TextRenderer.screenWidth = 176;
        core.TextRenderer.screenHeight = 220;
    }

    /** MenuScreen2's skirmish loader, phases 0 to 2, with the given map bundle; factions 1 and 2. */
    static MoveController match(byte[] bundle) throws Exception {
        MoveController.release();
        MoveController.mapData = bundle;
        MoveController.scriptData = null;
        GameStateController.loadPendingGame();
        MoveController.getInstance().start((byte) 1);
        GameState.getInstance().getDataStore().setInt(1, 3, 1);
        GameState.getInstance().getDataStore().setInt(1, 4, 2);
        return MoveController.getInstance();
    }

    static MoveController match() throws Exception {
        return match(MenuScreen2.readResource("/res/skirmish/plains.sim"));
    }

    /** The frame half a second after the last step. */
    static void step(MoveController m) {
        m.syncTime -= 500;
        m.tick();
    }

    static int reg(int r, int i) {
        return GameState.getInstance().getDataStore().getInt(r, i);
    }

    @After
    public void resume() {
        GameController.paused = false;
    }

    @Test
    public void theClockCountsHalfSecondStepsButNotWhilePaused() throws Exception {
        MoveController m = match();
        m.tick();
        assertEquals("no step within the first half second", 0, reg(3, 0));
        Thread.sleep(550);
        m.tick();
        assertEquals(1, reg(3, 0));
        m.tick();
        assertEquals("one step per half second", 1, reg(3, 0));
        assertTrue("the first step set the match up", UnitData.isUnitActive(0) && UnitData.isUnitActive(12));

        GameController.paused = true;
        step(m);
        step(m);
        assertEquals("paused", 1, reg(3, 0));
        GameController.paused = false;
        step(m);
        step(m);
        assertEquals(3, reg(3, 0));
    }

    @Test
    public void ordersReachTheMatchAtOnce() throws Exception {
        MoveController m = match();
        step(m);
        MapView view = MapView.getInstance();

        m.queueMove((short) 0, (short) view.getX(0), (short) view.getY(0), (short) 152, (short) 264, false);
        assertEquals("destination", 152, UnitData.getUnitShort(0, 16777218));
        assertEquals(264, UnitData.getUnitShort(0, 16777219));
        assertEquals("a straight route", 2, view.results[0]);

        TurnController.retreating[1] = true;
        TurnController.waiting[1] = true;
        m.queueTarget((short) 1, (short) 12);
        assertEquals("ordered target", 12, UnitData.getUnitShort(1, 16777230));
        assertFalse(TurnController.retreating[1]);
        assertFalse(TurnController.waiting[1]);
        m.queueAction((short) 1, (short) 4);
        assertTrue("disengage", TurnController.retreating[1]);

        // train unit 1 of faction 1: paid when started, out after its build time
        int money = GameState.getIron(1);
        m.sendCommand((byte) 1, (byte) 1);
        assertEquals("queued for side 1", 1, reg(5, SlotMath.slotIndex(1, 0)));
        step(m);
        assertTrue("paid", GameState.getIron(1) < money);
        int steps = 0;
        while (!UnitData.isUnitActive(2)) {
            assertTrue("built", ++steps < 30);
            step(m);
        }
        assertEquals(1, UnitData.getUnitShort(2, 16777220));
    }

    @Test
    public void surrenderGivesTheMatchToTheOtherSide() throws Exception {
        MoveController m = match();
        for (int i = 0; i < 7; i++) {
            step(m);
        }
        m.sendSurrender();
        assertEquals("surrendered", 3, reg(3, 19));
        assertEquals("winner", 2, reg(3, 20));
        assertEquals("seconds", 3, reg(1, 19));
        assertEquals("stats", GameState.getInstance().p1IronGathered, reg(1, 17));
        assertEquals(GameState.getInstance().p2IronGathered, reg(1, 18));
    }
}
