/*
 * Builds the AI's ordered list of behaviour steps and applies a movement order to a single unit.
 * The constructor hands five steps to SkirmishAI, appends that SkirmishAI as the sixth entry, and
 * then gives the whole list to TickScheduler. applyAction does nothing past the position sync
 * unless the unit's field 16777222 equals 4. When it does act, it stores MapView.evaluate's
 * verdict for the unit in view.results and then either finishes the unit there or records its
 * current position and moves it.
 */
package ai;

import actor.GameState;
import actor.MapView;
import actor.UnitData;
import java.util.Vector;

public final class ActionSequence {
    public SkirmishAI skirmishAI;
    public TickScheduler runner;

    public ActionSequence() {
        // Register 1, index 1 is set to 0 before any step object is constructed.
        GameState.getInstance().getDataStore().setInt(1, 1, 0);

        Vector steps;
        (steps = new Vector()).addElement(new GameSetup());
        steps.addElement(new CaptureSequence());
        steps.addElement(new SlotPhase());
        steps.addElement(new PlacementPass());
        steps.addElement(new TurnController());

        // SkirmishAI is built from the first five steps only and is added afterwards, so the
        // scheduler receives six entries in this order.
        this.skirmishAI = new SkirmishAI(steps);
        steps.addElement(this.skirmishAI);

        this.runner = new TickScheduler(steps);
    }

    public static void applyAction(int unitId, short fromX, short fromY, short toX, short toY, boolean silent) {
        UnitData.syncPosition(unitId);

        // Units in any other state keep the position written by syncPosition and get no new
        // target.
        if (UnitData.getUnitShort(unitId, 16777222) == 4) {
            MapView view;
            (view = MapView.getInstance()).results[unitId] = view.evaluate(unitId, view.getX(unitId), view.getY(unitId), toX, toY, silent);
            // The stored field 16777226 plus one is written as the target's count in every branch
            // below, so each accepted order raises it by one.
            int attempts = UnitData.getUnitShort(unitId, 16777226) + 1;

            // A result of 1 finishes the unit in place. A result of 2 and any other value run
            // identical code that copies the current position into fields 16777216/16777217 and
            // 16777228/16777229 before moveTo.
            if (view.results[unitId] == 1) {
                UnitData.setTargetPosition(unitId, toX, toY, (short) attempts);
                view.finish(unitId);
            } else if (view.results[unitId] == 2) {
                UnitData.setTargetPosition(unitId, toX, toY, (short) attempts);
                UnitData.setUnitShort(unitId, 16777216, (short) view.getX(unitId));
                UnitData.setUnitShort(unitId, 16777217, (short) view.getY(unitId));
                UnitData.setUnitShort(unitId, 16777228, (short) view.getX(unitId));
                UnitData.setUnitShort(unitId, 16777229, (short) view.getY(unitId));
                view.moveTo(unitId, toX, toY);
            } else {
                UnitData.setTargetPosition(unitId, toX, toY, (short) attempts);
                UnitData.setUnitShort(unitId, 16777216, (short) view.getX(unitId));
                UnitData.setUnitShort(unitId, 16777217, (short) view.getY(unitId));
                UnitData.setUnitShort(unitId, 16777228, (short) view.getX(unitId));
                UnitData.setUnitShort(unitId, 16777229, (short) view.getY(unitId));
                view.moveTo(unitId, toX, toY);
            }
        }
    }
}
