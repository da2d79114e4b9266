package ai;

import actor.GameHost;
import actor.GameState;
import actor.MapView;
import actor.UnitData;
import app.game.GameController;
import vm.registers.error.RegisterException;

/**
 * The match session and the way orders reach it. Mode 1 runs the whole match in the phone: the
 * ActionSequence steps run on its TickScheduler and orders are applied to the match at once.
 */
public final class MoveController implements GameHost {
    /** Scheduler step length; every tick count in the match is in half seconds. */
    private static final long TICK_PERIOD = 500L;

    private static MoveController instance;

    /** 1 = the match runs in the phone; 0 = online, which no menu reaches. */
    public static int connectionMode = 1;
    public static int playMode;
    /** The map bundle (MapLoader.parseBundle format) and mission script bytes the menus load. */
    public static byte[] mapData;
    public static byte[] scriptData;
    public static boolean pauseAllowed = true;

    public ActionSequence session;
    /** Time of the last scheduler step; rebased to now after a pause. */
    public long syncTime;

    public static MoveController getInstance() {
        if (instance == null) {
            instance = new MoveController();
        }
        return instance;
    }

    /**
     * Drops the session when a match is left; the next getInstance builds a fresh one.
     */
    public static void release() {
        instance = null;
    }

    /** No remote client exists in the phone, so none is ever waiting. */
    public static boolean isClientWaiting() {
        return false;
    }

    /**
     * Builds the match session. GameState must exist first (GameStateController.loadPendingGame),
     * since the steps read its config while they are built.
     */
    public final void start(byte mode) throws RegisterException {
        playMode = mode;
        connectionMode = mode;

        this.session = new ActionSequence();

        long now = System.currentTimeMillis();
        this.syncTime = now;
        this.session.runner.lastTimeMillis = now;
    }

    /**
     * Called every frame. Runs one scheduler step per tick period unless the game is paused, and
     * keeps the game clock in (3,0) at the step count.
     */
    public final void tick() {
        if (this.session == null || GameController.paused) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now - this.syncTime < TICK_PERIOD) {
            return;
        }
        this.syncTime = now;

        this.session.runner.tick();
        GameState.getInstance().getDataStore().setInt(3, 0, this.session.runner.getTickCount());
    }

    /**
     * Holds the unit where it stands: its destination becomes its current position and its path
     * ends. The ordered target (16777230) is kept.
     */
    public static void stopUnit(int unitId) {
        if (UnitData.getUnitShort(unitId, 16777222) == 4) {
            MapView view = MapView.getInstance();
            UnitData.setTargetPosition(unitId, (short) view.getX(unitId), (short) view.getY(unitId), UnitData.getUnitShort(unitId, 16777226));
            view.finish(unitId);
        }
    }

    /** Move order; applyAction checks the route and starts the move. */
    public final void queueMove(short unitId, short fromX, short fromY, short toX, short toY, boolean silent) {
        ActionSequence.applyAction(unitId, fromX, fromY, toX, toY, silent);
    }

    /**
     * Action 4 disengages: TurnController keeps the unit's targets cleared until it reaches its
     * destination.
     */
    public final void queueAction(short unitId, short action) {
        if (action == 4) {
            TurnController.retreating[unitId] = true;
        }
    }

    /** Ordered target: a unit index, or 0xFF00 | tile for a tile. */
    public final void queueTarget(short unitId, short target) {
        UnitData.setUnitShort(unitId, 16777230, target);
        TurnController.retreating[unitId] = false;
        TurnController.waiting[unitId] = false;
    }

    /** Train (1, 1..4), upgrade (2, 5), caps (3, 6/7) or superweapon (4, 8) for this side. */
    public final void sendCommand(byte type, byte command) {
        SlotMath.assignSlot(GameState.getActiveSide(), type, command);
    }

    /** Upgrade request for control point tile cp; CaptureSequence serves rallyCount[side - 1]. */
    public final void sendUpgrade(byte cp) {
        GameState.getInstance().rallyCount[GameState.getActiveSide() - 1] = cp;
    }

    /**
     * The order on a control point that is already upgrading; it goes the same way as sendUpgrade
     * and CaptureSequence serves only points that are not upgrading.
     */
    public final void sendRetreat(byte cp) {
        sendUpgrade(cp);
    }

    /** Ends the match with result 3 and the other side as winner. */
    public final void sendSurrender() {
        GameState.getInstance().getDataStore().setInt(3, 19, 3);
        GameState.getInstance().getDataStore().setInt(3, 20, 3 - GameState.getActiveSide());
        TurnController.saveStats();
        // Whole seconds of the game clock, as TurnController stores them at a base's fall.
        GameState.getInstance().getDataStore().setInt(1, 19, GameState.getTicks() * 500 / 1000);
    }

    /** Leaves the match: status 99 ends it without a result. */
    public final void sendExit() {
        GameState.getInstance().getDataStore().setInt(1, 0, 99);
    }
}
