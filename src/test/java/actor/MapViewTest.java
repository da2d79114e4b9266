package actor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ai.MoveController;
import app.game.GameStateController;
import app.game.MenuScreen2;
import core.GameCanvas;

/**
 * MapView on the plains map (30 x 22 tiles of 16 px; rock on tiles 13..16 x 8..13, bases of side
 * 1 at (64, 304) and side 2 at (416, 64), units walk 32 px/s): routes, spawn points, the camera
 * and fog. The phone is started only for its display device (the view draws into MIDP images);
 * the map runs in this test's own copy of the game's classes.
 */
public class MapViewTest {

    private static final int ROCK_X0 = 13 * 16, ROCK_X1 = 17 * 16, ROCK_Y0 = 8 * 16, ROCK_Y1 = 14 * 16;

    private MapView view;

    @BeforeClass
    public static void device() throws Exception {
        phone.Phone.start();
        GameCanvas.engine = new app.game.ScreenManager();
        core.TextRenderer.screenWidth = 176;
        core.TextRenderer.screenHeight = 208;
    }

    @Before
    public void plains() throws Exception {
        MoveController.release();
        MoveController.mapData = MenuScreen2.readResource("/res/skirmish/plains.sim");
        MoveController.scriptData = null;
        GameStateController.loadPendingGame();
        view = MapView.getInstance();
    }

    /** Plans unit 0's walk from (x, y) to (tx, ty); returns evaluate's answer. */
    private int send(int x, int y, int tx, int ty) {
        view.moveUnit(0, x, y);
        return view.evaluate(0, x, y, (short) tx, (short) ty, false);
    }

    /** Lets unit 0 walk in 40 ms frames until it stands; returns the frames it took. */
    private int walk() {
        Actor unit = new Actor(0, true);
        GameCanvas.frameDeltaMs = 40;
        int frames = 0;
        do {
            view.updateActor(unit, false);
            frames++;
            int x = view.getX(0), y = view.getY(0);
            assertFalse("on the rock at " + x + "," + y, x >= ROCK_X0 && x < ROCK_X1 && y >= ROCK_Y0 && y < ROCK_Y1);
            assertTrue("walking too long", frames < 1000);
        } while (view.getDestinationX(0) != view.getX(0) || view.getDestinationY(0) != view.getY(0));
        assertArrayEquals("the actor stands where the map has it", new int[] {view.getX(0), view.getY(0)}, new int[] {unit.worldX, unit.worldY});
        return frames;
    }

    @Test
    public void unitsWalkAtTheMapsSpeedAroundBlockedTilesToWhereTheyAreSent() {
        assertEquals("a straight walk", 2, send(72, 24, 232, 84));
        // 171 px at 32 px/s, slanted: 5.3 s
        int frames = walk();
        assertTrue("frames " + frames, frames >= 131 && frames <= 136);
        assertArrayEquals(new int[] {232, 84}, new int[] {view.getX(0), view.getY(0)});

        assertEquals("the rock is in the way", 3, send(184, 168, 296, 168));
        walk();
        assertArrayEquals(new int[] {296, 168}, new int[] {view.getX(0), view.getY(0)});

        assertEquals("already there", 1, send(296, 168, 300, 170));

        // a goal on the rock: the walk ends on the free tile nearest to it
        assertEquals(3, send(184, 168, 232, 168));
        walk();
        assertArrayEquals(new int[] {200, 168}, new int[] {view.getX(0), view.getY(0)});
    }

    @Test
    public void spawnPointsAreTheNearestFreeTileThatNoUnitHolds() {
        assertArrayEquals("the tile's centre", new int[] {104, 40}, view.findSpawnPoint(100, 37));
        assertArrayEquals("off the rock", new int[] {200, 168}, view.findSpawnPoint(232, 168));

        UnitData.setUnitShort(3, 16777222, (short) 4);
        view.moveUnit(3, 104, 40);
        int[] beside = view.findSpawnPoint(100, 37);
        assertEquals("a neighbour of the held tile", 16, Math.abs(beside[0] - 104) + Math.abs(beside[1] - 40));
        UnitData.setUnitShort(3, 16777222, (short) 0);
        assertArrayEquals("a unit that is gone holds nothing", new int[] {104, 40}, view.findSpawnPoint(100, 37));
        UnitData.setUnitShort(3, 16777222, (short) 4);
        view.releaseUnit(3);
        assertArrayEquals("nor one off the map's registry", new int[] {104, 40}, view.findSpawnPoint(100, 37));
    }

    @Test
    public void theViewAndTheCursorStayOnTheWorld() {
        int maxX = 30 * 16 - view.viewWidth, maxY = 22 * 16 - view.viewHeight;
        view.setOrigin(-50, -8);
        assertArrayEquals(new int[] {0, 0}, new int[] {MapView.viewX, MapView.viewY});
        view.setOrigin(10000, 10000);
        assertArrayEquals(new int[] {maxX, maxY}, new int[] {MapView.viewX, MapView.viewY});
        view.setOrigin(100, 50);
        assertArrayEquals(new int[] {100, 50}, new int[] {MapView.viewX, MapView.viewY});
        view.centerAt(5, 5);
        view.updateCamera();
        assertArrayEquals("the cursor is kept in the view", new int[] {100, 50}, new int[] {MapView.focusX, MapView.focusY});

        // the scroll keys move the cursor and drag the view along at its borders, up to the world's edge
        view.resetAll(false);
        view.setOrigin(0, 0);
        view.centerAt(88, 80);
        view.startPan(System.currentTimeMillis() - 2000);
        for (int i = 0; i < 60; i++) {
            view.scrollRight();
            view.scrollDown();
            assertTrue(MapView.focusX - MapView.viewX <= view.viewWidth - 24 || MapView.viewX == maxX);
            assertTrue(MapView.focusY - MapView.viewY <= view.viewHeight - 24 || MapView.viewY == maxY);
        }
        assertArrayEquals(new int[] {30 * 16 - 1, 22 * 16 - 1, maxX, maxY}, new int[] {MapView.focusX, MapView.focusY, MapView.viewX, MapView.viewY});
        for (int i = 0; i < 60; i++) {
            view.scrollLeft();
            view.scrollUp();
        }
        assertArrayEquals(new int[] {0, 0, 0, 0}, new int[] {MapView.focusX, MapView.focusY, MapView.viewX, MapView.viewY});

        // while a script holds the map the keys do nothing
        view.stop(false);
        view.scrollRight();
        assertEquals(0, MapView.focusX);
    }

    @Test
    public void eachSideSeesOnlyWhatItsBasesAndUnitsSee() {
        int sight = UnitData.readUnitCell(1, 8);
        view.clearSight();
        view.revealUnit(1, (short) 240, (short) 40, 0, 0, (short) 1);
        view.flush();
        assertFalse("side 1 sees round its base", view.isBlocked(64, 290, 1));
        assertTrue("side 2 does not", view.isBlocked(64, 290, 2));
        assertFalse("side 2 sees round its own", view.isBlocked(416, 60, 2));
        assertFalse("and side 1 round its unit", view.isBlocked(240 + sight - 8, 40, 1));
        assertTrue("as far as the unit's sight", view.isBlocked(240 + sight + 16, 40, 1));
        assertTrue(view.isBlocked(240, 40, 2));
        assertTrue("nothing off the map", view.isBlocked(-1, 40, 1));
        assertTrue(view.isBlocked(30 * 16, 40, 1));

        // the next tick without the unit
        view.clearSight();
        view.flush();
        assertTrue(view.isBlocked(240, 40, 1));
        assertFalse(view.isBlocked(64, 290, 1));
    }
}
