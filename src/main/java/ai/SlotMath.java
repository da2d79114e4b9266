/*
 * Manages a per-side slot table kept in register 5 of the data store, plus small numeric helpers
 * used elsewhere. slotIndex maps each of sides 1 and 2 to six slots of five ints. assignSlot fills
 * the first empty slot, shiftSlots drops slot 0 and moves the rest forward, and isSlotActive and
 * containsSlotValue read the table. Because of this, filled slots stay packed at the front of each
 * side. countMatchingSlots, the byte helpers and percentOfProgress are independent of that table.
 */
package ai;

import actor.GameState;
import actor.MapData;
import actor.UnitData;
import app.game.GameController;
import app.hud.GuiManager;

public final class SlotMath {
    /**
     * Scans unit ids 0 up to levels[2] - 1 and counts those in state 4 or 3 whose owner field
     * matches.
     */
    public static int countMatchingSlots(int owner) {
        int count = 0;
        int totalUnits = GameState.getInstance().getConfig().levels[2];

        for (int unitId = 0; unitId < totalUnits; unitId++) {
            short state;
            if ((state = UnitData.getUnitShort(unitId, 16777222)) == 4 || state == 3) {
                if (owner == UnitData.getUnitShort(unitId, 16777220)) {
                    count++;
                }
            }
        }

        return count;
    }

    public static void assignSlot(int side, byte unitType, byte arrivalFrame) {
        // Only sides 1 and 2 own slots. Any other side would index outside the 60-int table.
        if (side <= 0 || side >= 3) {
            return;
        }

        int[] slotData = (int[]) GameState.getInstance().getDataStore().getRegister(5);

        int baseOffset;
        int existingType;
        // In a campaign (resultType 2), side 1 stops accepting type 2 once its base level
        // getBaseLevel(1) reaches pendingCount, set by script opcode 49.
        if (side == 1 && GameController.resultType == 2 && unitType == 2 && GuiManager.getInstance().menu.pendingFlag && TurnController.getBaseLevel(1) >= GuiManager.getInstance().menu.pendingCount) {
            return;
        }

        // Types 4 and 2 may appear only once per side. The scan stops at the first empty slot
        // because the filled slots are always packed at the front.
        if (unitType == 4 || unitType == 2) {
            for (int k = 0; k < 6; k++) {
                if ((existingType = slotData[slotIndex(side, k)]) == unitType) {
                    return;
                }
                if (existingType == 0) {
                    break;
                }
            }
        }

        int maxSlots = 6;
        boolean assigned = false;

        // fill the first empty slot of this side
        for (int i = 0; i < maxSlots && !assigned; i++) {
            baseOffset = slotIndex(side, i);
            if (slotData[baseOffset] == 0) {
                assigned = true;
                // The five ints of a new slot are the type, the arrival frame, 0,
                // Integer.MAX_VALUE and 2. If all six slots are full, the request is dropped
                // silently.
                GameState.getInstance().getDataStore().setInt(5, baseOffset, unitType);
                GameState.getInstance().getDataStore().setInt(5, baseOffset + 1, arrivalFrame);
                GameState.getInstance().getDataStore().setInt(5, baseOffset + 2, 0);
                GameState.getInstance().getDataStore().setInt(5, baseOffset + 3, Integer.MAX_VALUE);
                GameState.getInstance().getDataStore().setInt(5, baseOffset + 4, 2);

                // Queuing type 2 clears bit 16 of register 3, word 9 for side 1 or word 10 for
                // side 2.
                if (unitType == 2) {
                    int flagVal = 0;
                    if (side == 1) {
                        flagVal = GameState.getInstance().getDataStore().getInt(3, 9);
                        flagVal &= ~16;
                        GameState.getInstance().getDataStore().setInt(3, 9, flagVal);
                    } else {
                        flagVal = GameState.getInstance().getDataStore().getInt(3, 10);
                        flagVal &= ~16;
                        GameState.getInstance().getDataStore().setInt(3, 10, flagVal);
                    }
                }
            }
        }
    }

    public static void shiftSlots(int side) {
        if (side <= 0 || side >= 3) {
            return;
        }

        int[] slotData = (int[]) GameState.getInstance().getDataStore().getRegister(5);
        int firstSlotOffset = slotIndex(side, 0);

        // An empty front slot means the side holds nothing, so there is nothing to remove.
        if (slotData[firstSlotOffset] == 0) {
            return;
        }

        int slotSize = 5;
        int maxSlots = 6;

        // Copying in ascending order reads each source slot before that slot is itself overwritten
        // as the next destination.
        for (int i = 1; i < maxSlots; i++) {
            int srcOffset = slotIndex(side, i);
            int dstOffset = slotIndex(side, i - 1);
            for (int j = 0; j < slotSize; j++) {
                GameState.getInstance().getDataStore().setInt(5, dstOffset + j, slotData[srcOffset + j]);
            }
        }

        // The last slot is zeroed so the freed position reads as empty to assignSlot.
        int clearOffset = slotIndex(side, 5);
        for (int j = 0; j < slotSize; j++) {
            GameState.getInstance().getDataStore().setInt(5, clearOffset + j, 0);
        }
    }

    // each side owns 6 slots of 5 ints
    public static int slotIndex(int side, int slot) {
        // Side 2, slot 3 gives 3*5 + 1*30 = 45. Side 1 covers offsets 0 to 29 and side 2 covers 30
        // to 59.
        int maxSlots = 6;
        int slotSize = 5;
        return slot * slotSize + (side - 1) * (maxSlots * slotSize);
    }

    public static boolean isHighByteZero(short value) {
        // This is true only when bits 8 to 15 are clear: 0x00FF gives true and 0x0100 gives false.
        int shifted = (value >> 8) & 255;
        return shifted == 0;
    }

    public static short toTileCode(short value) {
        // The high byte of the result is always 0xFF whatever the sign of the low byte: 0x0012
        // gives 0xFF12 and 0x0080 gives 0xFF80.
        return (short) ((byte) value | 65280);
    }

    public static boolean isSlotActive(int side) {
        boolean active = false;
        int[] slotData = (int[]) GameState.getInstance().getDataStore().getRegister(5);
        int baseOffset = slotIndex(side, 0);

        // Only the front slot is checked. Its fifth int must be exactly 1, and assignSlot itself
        // writes 2 there.
        if (slotData[baseOffset] > 0 && slotData[baseOffset + 4] == 1) {
            active = true;
        }

        return active;
    }

    public static int percentOfProgress(MapData map, int current) {
        int total = map.levels[12];

        if (current < 0) {
            return 0;
        }
        // Values above the total, or a non-positive total, clamp to 100. This check also keeps the
        // divisions below from dividing by zero or by a negative total.
        if (current > total || total <= 0) {
            return 100;
        }

        int[] progressCurve;
        if ((progressCurve = map.progressCurve) != null) {
            boolean found = false;
            int startTurn = 0;
            int endTurn = 0;
            int startPct = 0;
            int endPct = 0;

            // progressCurve holds (turn, percent) pairs, and each neighbouring pair forms a segment.
            // The first segment containing current wins.
            for (int i = 0; i < progressCurve.length - 2; i += 2) {
                startTurn = progressCurve[i];
                startPct = progressCurve[i + 1];
                endTurn = progressCurve[i + 2];
                endPct = progressCurve[i + 3];

                if (current >= startTurn && current <= endTurn) {
                    found = true;
                    break;
                }
            }

            // linear interpolation inside the matching curve segment
            if (found) {
                int turnSpan = endTurn - startTurn;
                int range = current - startTurn;
                int pctSpan = endPct - startPct;
                // For the curve {0,0, 50,80, 100,100} and current 75, the segment is 50 to 100, so
                // 25 * 20 / 50 + 80 = 90.
                return range * pctSpan / turnSpan + startPct;
            }
            // When no segment covers current, this falls back to a straight ratio, for example 30
            // of a total of 120 gives 25.
            return current * 100 / total;
        }

        return current * 100 / total;
    }

    public static boolean containsSlotValue(int side, byte value) {
        if (side <= 0 || side >= 3) {
            return false;
        }

        int[] slotData = (int[]) GameState.getInstance().getDataStore().getRegister(5);
        int maxSlots = 6;
        int existing;

        // Unlike assignSlot, this scans all six slots without stopping at an empty one, so a value
        // of 0 matches whenever any slot is empty.
        for (int i = 0; i < maxSlots; i++) {
            existing = slotData[slotIndex(side, i)];
            if (existing == value) {
                return true;
            }
        }

        return false;
    }
}
