package app.game;

import actor.Actor;
import actor.GameState;
import actor.MapData;
import actor.MapLoader;
import actor.MapView;

import ai.MoveController;

import app.hud.GuiManager;
import app.hud.ScriptRunner;

import core.GameCanvas;
import core.KeyMatcher;

import java.util.Vector;

/**
 * Loading module for states 8 to 14; the view is MenuScreen. The menus reach only state 13: it
 * builds the match's map, HUD, cursor and actors one step per update, then goes to state 3.
 * loadPendingGame, resetAll and clearPending start and end a match for the menus and GameController.
 */
public final class GameStateController implements KeyMatcher {
    /**
     * Set while the application is hidden during state 13; the loading steps wait meanwhile.
     */
    public static boolean busy = false;
    private static ScreenManager resources = (ScreenManager) GameCanvas.engine;
    private boolean worldBuilt;

    /**
     * Parses the map bundle the menus have just read into MoveController.mapData, makes it the
     * match state, owned by the session, and the map view's world. The menus write the data store
     * right after.
     */
    public static void loadPendingGame() {
        final Object[] bundle = MapLoader.parseBundle(MoveController.mapData);
        GameState.instance = new GameState((MapData)bundle[0], MoveController.getInstance());
        MapView.getInstance().load(bundle);
    }

    /**
     * Tears down a match that has been left. actor.GameState stays: the result screen still reads
     * it and releases it when it is left.
     */
    public static void resetAll() {
        GameController.ready = false;
        GameController.firstFrame = true;
        GameController.gameOverTriggered = false;
        GameController.paused = false;
        GameController.clientDisconnectPause = false;
        GameController.pauseStartTime = 0L;
        GameController.totalPauseTime = 0L;
        GameController.surrendering = false;
        GameController.surrenderSelected = false;
        GameController.superweaponFired = false;
        GameController.superweaponFiredFirst = false;
        GameController.superweaponResolved = false;
        GameController.playerWon = false;
        GameController.commandMode = false;
        GameController.squareMode = false;
        GameController.selectedUnit = null;
        GameController.selectedGroup = -1;
        ScriptRunner.resetState();
        MoveController.release();
    }

    /**
     * Drops the map and script read for a match that has not started, and clears matchLoading.
     */
    public static void clearPending() {
        MoveController.mapData = null;
        MoveController.scriptData = null;
        GameController.matchLoading = false;
    }

    /**
     * One actor per unit slot, one per tile (two bases, then the control points; they stand where
     * the loaded map view puts them), and ten empty saved groups. The cursor's class builds
     * CursorSprite.instance; a new match starts it idle.
     */
    private static void buildWorld() {
        final MapData config = GameState.getInstance().getConfig();
        final Vector units = new Vector();
        for (int i = 0; i < config.levels[2]; ++i) {
            units.addElement(new Actor(i, true));
        }
        final Vector heroes = new Vector();
        for (int i = 0; i < config.levels[24] + 2; ++i) {
            heroes.addElement(new Actor(i, false));
        }
        GameController.units = units;
        GameController.heroes = heroes;
        GameController.selection = new Vector();
        GameController.savedGroups = new Vector[10];
        for (int i = 0; i < GameController.savedGroups.length; ++i) {
            GameController.savedGroups[i] = new Vector();
        }
        CursorSprite.setState((byte)0);
        if (GuiManager.getInstance() == null) {
            new GuiManager();
        }
        GuiManager.getInstance().init();
    }

    public boolean handleEvent(final byte event, final byte state) {
        GameStateController.resources.active = false;
        switch (state) {
            case 13: {
                GameStateController.resources.setName("Controller.STATE_GAME_INIT_WORLD");
                if (GameStateController.resources.tryEnter(event)) {
                    this.worldBuilt = false;
                    GameStateController.resources.setFlag((byte)0, true);
                    break;
                }
                if (GameStateController.resources.tryUpdate(event)) {
                    MenuScreen2.advanceAnimation();
                    if (GameStateController.busy) {
                        break;
                    }
                    if (!this.worldBuilt) {
                        buildWorld();
                        this.worldBuilt = true;
                        break;
                    }
                    // One HUD loading stage per update, then the match is ready and state 3
                    // (loading, then play) follows.
                    if (GuiManager.initNextStep()) {
                        GameController.ready = true;
                        GameStateController.resources.notifyHandler((byte)3);
                    }
                    break;
                }
                GameStateController.resources.tryExit(event);
                break;
            }
            default: {
                break;
            }
        }
        return !GameStateController.resources.active;
    }

    public boolean handleKeys(final int keyFlags, final byte state) {
        return true;
    }
}
