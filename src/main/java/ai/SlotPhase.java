/*
 * Runs every three seconds with no run limit and drives the steam and iron economy of sides 1 and
 * 2. Each refresh totals checkpoint income per owning side and kind into GameState and recomputes
 * both incomes. It then adds three seconds' worth of income to each side's steam and iron, capped
 * at the map totals. Finally it flags any side whose steam has reached its configured limit.
 */
package ai;

import actor.GameState;
import actor.MapView;
import actor.TileAccess;
import actor.UnitStats;
import app.hud.ScriptRunner;

public final class SlotPhase extends TimedBehavior {

    public final void refresh() {
        MapView view = MapView.getInstance();
        int unitBonus1 = 0;
        int buildBonus1 = 0;
        int unitBonus2 = 0;
        int buildBonus2 = 0;

        for (int i = 0; i < view.checkpointCount; i++) {
            // Checkpoint i corresponds to unit id i + 2. Tile states 6 and 2 count for side 1,
            // states 7 and 3 count for side 2, and any other state counts for neither.
            int unitId = i + 2;
            short state;
            if ((state = TileAccess.readTileField(unitId, 2)) == 6 || state == 2) {
                // Kinds equal to neither steamPointKind nor ironPointKind are not counted.
                if (view.kinds[i] == UnitStats.steamPointKind) {
                    unitBonus1 += view.income[i];
                } else if (view.kinds[i] == UnitStats.ironPointKind) {
                    buildBonus1 += view.income[i];
                }
            } else if (state == 7 || state == 3) {
                if (view.kinds[i] == UnitStats.steamPointKind) {
                    unitBonus2 += view.income[i];
                } else if (view.kinds[i] == UnitStats.ironPointKind) {
                    buildBonus2 += view.income[i];
                }
            }
        }

        // Totals must be stored before the incomes are recomputed. Counters advance before
        // markSlotReady so it compares this tick's steam.
        GameState.getInstance().pointSteamIncome[0] = unitBonus1;
        GameState.getInstance().pointSteamIncome[1] = unitBonus2;
        GameState.getInstance().pointIronIncome[0] = buildBonus1;
        GameState.getInstance().pointIronIncome[1] = buildBonus2;
        GameState.updateSteamIncome(1);
        GameState.updateSteamIncome(2);
        GameState.updateIronIncome(1);
        GameState.updateIronIncome(2);

        advanceCounters(1);
        advanceCounters(2);

        markSlotReady(1);
        markSlotReady(2);
    }

    public final int computeInterval() {
        // Three seconds per run matches the factor of 3 that advanceCounters applies to each
        // income.
        return secondsToTicks(3);
    }

    public final int computeRunLimit() {
        return Integer.MAX_VALUE;
    }

    private static void advanceCounters(int side) {
        // A nonzero word 19 in register 3 freezes both resources for both sides.
        if (GameState.getInstance().getDataStore().getInt(3, 19) != 0) {
            return;
        }

        int counterA = GameState.getSteam(side);
        int total = GameState.getInstance().getConfig().levels[12];

        if (counterA < total) {
            int step = GameState.getSteamIncome(side) * 3;
            int next;
            // Clamped at the total, and step shrinks to match: counter 95, total 100, steam income 4
            // gives 107, so next is 100 and step is 5.
            if ((next = counterA + step) > total) {
                next = total;
                step = total - counterA;
            }
            // addToCounter receives the step actually applied after clamping, using index 1 for
            // steam and 0 for iron.
            GameState.getInstance().addToCounter(side, 1, step);
            GameState.setSteam(side, next);
        }

        int counterC = GameState.getIron(side);
        // Iron follows the same clamping as steam but is capped at levels[13].
        total = GameState.getInstance().getConfig().levels[13];

        if (counterC < total) {
            int step = GameState.getIronIncome(side) * 3;
            int next;
            if ((next = counterC + step) > total) {
                next = total;
                step = total - counterC;
            }
            GameState.getInstance().addToCounter(side, 0, step);
            GameState.setIron(side, next);
        }
    }

    private static void markSlotReady(int side) {
        int stat;
        // It returns on game over or when bit 0x80 is already set, so each side's flag is written
        // once. It also returns when the upper 16 bits of word 11 or 12 equal 1.
        if ((ScriptRunner.gameOver) || ((stat = GameState.getCapabilities(side)) & 0x80) != 0) {
            return;
        }

        int flagSlot = 11;
        if (side == 2) {
            flagSlot = 12;
        }

        if ((GameState.getInstance().getDataStore().getInt(3, flagSlot) >> 16) != 1) {
            int counterA = GameState.getSteam(side);
            int limitSlot = 17;
            if (side == 2) {
                limitSlot = 18;
            }
            int limit = GameState.getInstance().getDataStore().getInt(3, limitSlot);
            // Once steam reaches the limit in word 17 or 18, the cap value is written back
            // with bit 0x80 set into word 9 or 10.
            if (counterA >= limit) {
                int marked = stat | 0x80;
                int writeSlot = 9;
                if (side == 2) {
                    writeSlot = 10;
                }
                GameState.getInstance().getDataStore().setInt(3, writeSlot, marked);
            }
        }
    }
}
