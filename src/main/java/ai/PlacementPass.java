/*
 * Sends idle units to targets on each pass. It first handles each side's track tile that is in
 * state 1 with a recorded invader: it clears the track when that unit is gone or far away, and
 * otherwise sends nearby free units of the side at the invader. Then, for each unit with a target
 * in field 16777225, free allies close by take up the same target, or a tile code when the target
 * is not a unit slot. Both rules split the unit slots into two equal halves, one per side.
 */
package ai;

import actor.MapView;
import actor.GameState;
import actor.MapData;
import actor.TileAccess;
import actor.UnitData;

/** Timed pass that sends each side's idle units toward targets picked by nearby allies and toward units invading the side's track. */
public final class PlacementPass extends TimedBehavior
{
    public final int computeInterval()
    {
        // Evaluates to 3.
        return 1500 / 500;
    }

    public final int computeRunLimit()
    {
        return Integer.MAX_VALUE;
    }

    public final void refresh()
    {
        // Track rules run for both sides before the target-sharing rules, so units given an
        // invader here are seen by the later loops in the same pass.
        applyCaptureRule(1);
        applyCaptureRule(2);

        applyRuleToSide(1, 2);
        applyRuleToSide(2, 1);
    }

    private void applyRuleToSide(int side, int enemySide)
    {
        MapData config = GameState.getInstance().getConfig();
        int maxUnits;
        maxUnits = config.levels[2];
        maxUnits = (short)maxUnits;
        // levels[2] is cut to a short and halved. With levels[2] = 20, each side has 10 slots:
        // side 1 uses 0 to 9 and side 2 uses 10 to 19.
        maxUnits >>= 1;
        int firstSlot = (side - 1) * maxUnits;
        for(int i = 0; i < maxUnits; i++)
        {
            int n = i + firstSlot;
            if(!UnitData.isUnitActive(n))
                continue;
            // Only units that already have a target in field 16777225 spread it. Unit n is inside
            // the ally loop too, so it can be queued again with its own target.
            short target = UnitData.getUnitShort(n, 16777225);
            if(target == -1)
                continue;
            // A target with a non-zero high byte is not a unit slot. Nearby allies get enemySide -
            // 1 instead, which is 1 for side 1 and 0 for side 2.
            if(!SlotMath.isHighByteZero(target))
            {
                for(int j = 0; j < maxUnits; j++)
                {
                    int o;
                    // Units already set in field 16777230 or marked in TurnController.retreating keep their
                    // current orders.
                    if(!UnitData.isUnitActive(o = j + firstSlot) || !isWithinDistance(o, n, 100) || UnitData.getUnitShort(o, 16777230) != -1 || TurnController.retreating[o])
                        continue;
                    MoveController.getInstance().queueTarget((short)o, SlotMath.toTileCode((short)(enemySide - 1)));
                }

            } else
            if(UnitData.isUnitActive(target))
            {
                // A unit target is shared only while that unit is active, and over a wider radius
                // (140) than tile targets (100).
                for(int j = 0; j < maxUnits; j++)
                {
                    int o;
                    if(!UnitData.isUnitActive(o = j + firstSlot) || !isWithinDistance(o, n, 140) || UnitData.getUnitShort(o, 16777230) != -1 || TurnController.retreating[o])
                        continue;
                    MoveController.getInstance().queueTarget((short)o, target);
                }

            }
        }

    }

    private void applyCaptureRule(int side)
    {
        MapData config = GameState.getInstance().getConfig();
        int maxUnits = config.levels[2];
        maxUnits = (short)maxUnits;
        maxUnits >>= 1;
        int firstSlot = (side - 1) * maxUnits;
        int track = side - 1;
        // Tile side - 1 is the side's track. Only state 1 with an invader stored in field 5 leads
        // to any action.
        if(TileAccess.readTileField(track, 2) != 1)
            return;
        short invader = TileAccess.readTileField(track, 5);
        // The track is reset to state 0 with no invader (-1) when the invader is gone or more than
        // 140 from the rally point (radius 120 plus 20).
        if(!UnitData.isUnitActive(invader))
        {
            TileAccess.writeTileField(track, 2, (short)0);
            TileAccess.writeTileField(track, 5, (short)-1);
            return;
        }
        if(!isNearTrack(track, invader, 120))
        {
            TileAccess.writeTileField(track, 2, (short)0);
            TileAccess.writeTileField(track, 5, (short)-1);
            return;
        }
        for(int i = 0; i < maxUnits; i++)
        {
            int n = i + firstSlot;
            // Defenders are taken up to 210 from the rally point (190 plus 20). Units with field
            // 16777230 set or marked as retreating are skipped.
            if(!UnitData.isUnitActive(n) || !isNearTrack(track, n, 190) || UnitData.getUnitShort(n, 16777230) != -1 || TurnController.retreating[n])
                continue;
            MoveController.getInstance().queueTarget((short)n, invader);
        }

    }
    /**
     * Compares squared Euclidean distance, so no square root is taken. With radius 100, dx = 60
     * and dy = 80 give 3600 + 6400 = 10000, which is within.
     */
    private static boolean isWithinDistance(int unitA, int unitB, int radius)
    {
        short ax = UnitData.getUnitShort(unitA, 16777228);
        short ay = UnitData.getUnitShort(unitA, 16777229);
        short bx = UnitData.getUnitShort(unitB, 16777228);
        short by = UnitData.getUnitShort(unitB, 16777229);
        int dx = Math.abs(ax - bx);
        int dy = Math.abs(ay - by);
        if(dx * dx + dy * dy <= radius * radius)
            return true;
        else
            return false;
    }
    private static boolean isNearTrack(int track, int unit, int radius)
    {
        short tx = (short)MapView.getInstance().rallyX[track];
        short ty = (short)MapView.getInstance().rallyY[track];
        // The rally point is moved up by half of cell value 2 of the owning side's faction. With
        // ty = 300 and a value of 40, the centre becomes 280.
        int targetSize = TileAccess.readCellValue(GameState.getFaction(track + 1), 2);
        ty = (short)(ty - (short)(targetSize >> 1));
        short ux = UnitData.getUnitShort(unit, 16777228);
        short uy = UnitData.getUnitShort(unit, 16777229);
        int dx = Math.abs(tx - ux);
        int dy = Math.abs(ty - uy);
        // The radius is widened by 20. With radius 120, the limit is 140 and the squared bound is
        // 19600.
        int limit = radius + 20;
        return dx * dx + dy * dy <= limit * limit;
    }
}
