/*
 * Sets up a new match once: it resets numbered data store entries, loads each player's starting
 * steam, iron and incomes from config levels, and spawns both players' opening units at their home
 * positions. It then creates the two bases at tile indices 0 and 1 and the control points from
 * index 2 upward, and queues any stored script data into the menu. ScriptedStrategy depends on
 * this tile layout: it reads base fields from tiles 0 and 1 and control point state from field 2
 * of tile id plus 2. The order of steps matters because incomes are recomputed from values written
 * just before them.
 */
package ai;

import actor.GameState;
import actor.MapView;
import actor.TileAccess;
import actor.UnitData;
import actor.UnitStats;
import app.game.GameController;
import app.hud.FloatingIcon;
import app.hud.GuiManager;
import core.TextRenderer;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class GameSetup extends TimedBehavior {

    public final int computeRunLimit() { return 1; }
    public final int computeInterval() { return Integer.MAX_VALUE; }

    public final void refresh() {
        // Each refresh overwrites these store 3 keys unconditionally, so values left from an
        // earlier match do not carry over.
        GameState.getInstance().getDataStore().setInt(3, 9, 113);
        GameState.getInstance().getDataStore().setInt(3, 10, 113);
        GameState.getInstance().getDataStore().setInt(3, 13, Integer.MIN_VALUE);
        GameState.getInstance().getDataStore().setInt(3, 15, Integer.MIN_VALUE);
        GameState.getInstance().getDataStore().setInt(3, 11, 0);
        GameState.getInstance().getDataStore().setInt(3, 14, Integer.MIN_VALUE);
        GameState.getInstance().getDataStore().setInt(3, 16, Integer.MIN_VALUE);
        GameState.getInstance().getDataStore().setInt(3, 12, 0);

        // Keys 17 and 18 both get the same config value, levels[22], so the two players start
        // equal here.
        int initialGold = GameState.getInstance().getConfig().levels[22];
        GameState.getInstance().getDataStore().setInt(3, 17, initialGold);
        GameState.getInstance().getDataStore().setInt(3, 18, initialGold);

        // Each player's starting steam comes from levels[4] or levels[5], and the same amount is
        // then added to that player's counter 1. Iron below does the same with levels[8],
        // levels[9] and counter 0. The counter add reads the amount back through getSteam, so
        // setSteam must run first.
        GameState.setSteam(1, GameState.getInstance().getConfig().levels[4]);
        GameState.setSteam(2, GameState.getInstance().getConfig().levels[5]);
        GameState.getInstance().addToCounter(1, 1, GameState.getSteam(1));
        GameState.getInstance().addToCounter(2, 1, GameState.getSteam(2));

        GameState.setIron(1, GameState.getInstance().getConfig().levels[8]);
        GameState.setIron(2, GameState.getInstance().getConfig().levels[9]);
        GameState.getInstance().addToCounter(1, 0, GameState.getIron(1));
        GameState.getInstance().addToCounter(2, 0, GameState.getIron(2));

        GameState.getInstance().baseSteamIncome[0] = GameState.getInstance().getConfig().levels[6];
        GameState.getInstance().baseSteamIncome[1] = GameState.getInstance().getConfig().levels[7];
        // Incomes are recomputed after baseSteamIncome is written, so they use the configured values.
        GameState.updateSteamIncome(1);
        GameState.updateSteamIncome(2);

        GameState.getInstance().baseIronIncome[0] = GameState.getInstance().getConfig().levels[10];
        GameState.getInstance().baseIronIncome[1] = GameState.getInstance().getConfig().levels[11];
        // Iron incomes are recomputed after baseIronIncome is written.
        GameState.updateIronIncome(1);
        GameState.updateIronIncome(2);

        // Fresh zeroed arrays of slotCount * slotSize ints replace whatever store 2 held at keys 2
        // and 3, with one array per key.
        GameState.getInstance().getDataStore().setObject(2, 2, new int[FloatingIcon.slotCount * FloatingIcon.slotSize]);
        GameState.getInstance().getDataStore().setObject(2, 3, new int[FloatingIcon.slotCount * FloatingIcon.slotSize]);

        TextRenderer.log("Spawn Units!");

        // Config entry 0 gives player 1's home x and y, and entry 1 gives player 2's.
        int homeX1 = GameState.getInstance().getConfig().getFirst(0);
        int homeY1 = GameState.getInstance().getConfig().getSecond(0);
        int homeX2 = GameState.getInstance().getConfig().getFirst(1);
        int homeY2 = GameState.getInstance().getConfig().getSecond(1);

        // levels[2] is cast to short and halved in the loop below, which gives each player an
        // equal share of unit slots.
        short unitSlotCount = (short) GameState.getInstance().getConfig().levels[2];
        int numberOfUnitsToSpawn = GameState.getInstance().getConfig().levels[20];

        for (int i = 1; i < 3; ++i) {
            int x;
            int y;
            int faction;
            if (i == 1) { x = homeX1; y = homeY1; faction = GameState.getFaction(1); }
            else        { x = homeX2; y = homeY2; faction = GameState.getFaction(2); }
            // Entry 0 of the faction's unit table picks the unit type that every opening unit of
            // this player uses.
            final int commanderUnit = UnitData.getTableValue(faction, 0);

            // The loop runs levels[2] >> 1 times but skips indices at or above levels[20], so each
            // player gets the smaller of the two. With levels[2] = 20 and levels[20] = 3, each
            // side spawns 3 units; with levels[20] = 15, it spawns 10. All of them spawn at the
            // same home coordinates.
            for (int u = 0; u < unitSlotCount >> 1; ++u) {
                if (u >= numberOfUnitsToSpawn)
                    continue;

                UnitData.spawnUnit((short)commanderUnit, (short) i, (short)x, (short)y, true, false);
            }
        }

        MapView.getInstance();

        // Spawn base
        switch (GameState.getFaction(1)) {
            // Faction 1 gets base type 9, faction 2 type 10, and any other faction type 13. The
            // last argument places player 1's base at tile index 0 and player 2's at index 1,
            // which leaves indices 2 and up for control points.
            case 1: TileAccess.initTile((short) 9, (short) 1, 0); break;
            case 2: TileAccess.initTile((short) 10, (short) 1, 0); break;
            default: TileAccess.initTile((short) 13, (short) 1, 0); break;
        }

        switch (GameState.getFaction(2)) {
            case 1: TileAccess.initTile((short) 9, (short) 2, 1); break;
            case 2: TileAccess.initTile((short) 10, (short) 2, 1); break;
            default: TileAccess.initTile((short) 13, (short) 2, 1); break;
        }

        // Field 3 of each base starts at readCellValue for its faction. That is the same value
        // ScriptedStrategy divides by when it turns field 3 into a percent, so a new base reads as
        // 100 percent when the faction looked up there matches.
        TileAccess.writeTileField(0, 2, (short) 0);
        TileAccess.writeTileField(0, 3,
                              TileAccess.readCellValue(GameState.getFaction(1), 0));

        TileAccess.writeTileField(1, 2, (short) 0);
        TileAccess.writeTileField(1, 3,
                              TileAccess.readCellValue(GameState.getFaction(2), 0));

        TextRenderer.log("Command Centers created successfully on the server");

        // create control points
        final short controlPointCount = (short) GameState.getInstance().getConfig().levels[24];
        final MapView mapView = MapView.getInstance();
        // Control point i is placed at tile index 2 + i. mapView.kinds must have at
        // least levels[24] entries. A kind that is neither steam nor iron gets no initTile, but
        // its fields are still written.
        for (int i = 0; i < controlPointCount; ++i) {
            if (mapView.kinds[i] == UnitStats.steamPointKind)
                TileAccess.initTile((short) 11, (short) 0, 2 + i);
            else if (mapView.kinds[i] == UnitStats.ironPointKind)
                TileAccess.initTile((short) 12, (short) 0, 2 + i);

            // Field 2 starts at 4, which is one of the states ScriptedStrategy.detectControlPoint
            // treats as detected, so new points are capture targets from the start.
            TileAccess.writeTileField(2 + i, 2, (short) 4);
            TileAccess.writeTileField(2 + i, 3, (short) 0);
            TileAccess.writeTileField(2 + i, 4, (short) 0);
            TileAccess.writeTileField(2 + i, 6, (short) 0);
            TileAccess.writeTileField(2 + i, 7, (short) 0);
        }

        TextRenderer.log("Control Points created successfully on the server");

        // Stored scripts are read only for result types 1 and 2, or while a match is loading.
        if ((GameController.resultType == 1 ||
             GameController.resultType == 2) ||
            GameController.matchLoading) {
            System.currentTimeMillis();
            if (MoveController.scriptData != null) {
                try {
                    ByteArrayInputStream bais;
                    DataInputStream dis;
                    // The data is an int count followed by that many entries, each an int length
                    // and then that many bytes. A count of 2 with lengths 3 and 5 takes 4 + 4 + 3
                    // + 4 + 5 = 20 bytes.
                    bais = new ByteArrayInputStream(MoveController.scriptData);
                    dis = new DataInputStream(bais);
                    byte[][] entries;
                    // A negative count or length, or data that ends early, throws into the catch,
                    // so queueScripts is never called with a partial list.
                    entries = new byte[dis.readInt()][];
                    for(int i = 0; i < entries.length; ++i) {
                        byte[] entry = new byte[dis.readInt()];
                        dis.readFully(entry);
                        entries[i] = entry;
                    }
                    GuiManager.getInstance().menu.queueScripts(entries);
                } catch(Exception e) {
                    // unreadable data is ignored
                }
            }
        }
    }
}
