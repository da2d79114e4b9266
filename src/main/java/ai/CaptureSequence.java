/*
 * Handles each side's pending tile upgrade request once per pass. For each side, a request value
 * above 1 in GameState.rallyCount names a tile. If that tile belongs to the side, sits in the
 * side's ready state and is below the top level, the cost is taken from the side's iron. The
 * tile's upgrade window is then set in MapView and the tile is moved to a new state. Every request
 * that is examined is cleared, whether or not the upgrade went ahead.
 */
package ai;

import actor.MapView;
import actor.GameState;
import actor.MapData;
import actor.TileAccess;
import app.hud.FloatingIcon;

/** Timed pass that upgrades each side's queued tile to its next level when the side's counter covers the cost. */
public final class CaptureSequence extends TimedBehavior
{
    public final int computeInterval()
    {
        return 1;
    }

    public final int computeRunLimit()
    {
        return Integer.MAX_VALUE;
    }

    public final void refresh()
    {
        FloatingIcon.clearSlots(GameState.getActiveSide());

        // Entry i - 1 belongs to side i. Values 0 and 1 are not requests and are left in place.
        for(int i = 1; i <= GameState.getInstance().rallyCount.length; ++i)
            if(GameState.getInstance().rallyCount[i - 1] > 1)
            {
                // The request holds a tile index. Tiles from 2 up are control points, kept at
                // tile - 2 in the MapView control-point arrays.
                byte tile = (byte)GameState.getInstance().rallyCount[i - 1];

                // A stored value above 127 wraps negative in the byte cast, so it fails tile > 1.
                // Field 0 must equal the side. Side 1 may only start from state 2, and side 2 only
                // from state 3.
                if(tile > 1 && TileAccess.readTileField(tile, 0) == i && ((i == 1 && TileAccess.readTileField(tile, 2) == 2) || (i == 2 && TileAccess.readTileField(tile, 2) == 3)))
                {
                    MapData config = GameState.getInstance().getConfig();
                    int maxLevel = config.levels[34];

                    short tileLevel;
                    // The top level is levels[34] - 1. With levels[34] = 5, a tile at level 3 is
                    // upgraded to 4, and a tile at level 4 is not.
                    if((tileLevel = TileAccess.readTileField(tile, 7)) < maxLevel - 1)
                    {
                        int nextLevel = tileLevel + 1;
                        int cost = GameState.getInstance().getConfig().upgradeTable[1][nextLevel];
                        int iron;
                        if((iron = GameState.getIron(i)) >= cost)
                        {
                            GameState.setIron(i, iron - cost);
                            int value;
                            value = secondsToTicks(GameState.getInstance().getConfig().upgradeTable[0][nextLevel]);
                            // The window starts at data-store int (3, 0) and ends after the next
                            // level's duration from upgradeTable[0], converted by secondsToTicks.
                            int base = GameState.getInstance().getDataStore().getInt(3, 0);
                            MapView.getInstance().upgradeStart[tile - 2] = base;
                            MapView.getInstance().upgradeEnd[tile - 2] = base + value;

                            // State 6 or 7 replaces 2 or 3, so the tile fails the state check
                            // above on later requests. Field 6 is reset to 0.
                            if(i == 1)
                            {
                                TileAccess.writeTileField(tile, 2, (short)6);
                                TileAccess.writeTileField(tile, 6, (short)0);
                            } else
                            if(i == 2)
                            {
                                TileAccess.writeTileField(tile, 2, (short)7);
                                TileAccess.writeTileField(tile, 6, (short)0);
                            }
                        } else
                        {
                            // When the side cannot pay, nothing is deducted and an icon slot is
                            // added for the side. The request is still dropped below.
                            FloatingIcon.addSlot(i, 8, -1, -1, -1, 0);
                        }
                    }
                }

                // Clearing here means a request is handled at most once, even when it was
                // rejected.
                GameState.getInstance().rallyCount[i - 1] = 0;
            }

    }
}
