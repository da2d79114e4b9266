/*
 * Reads and writes per-unit properties, and spawns units. A property id carries a kind in its top
 * byte. Kind 1 is a per-unit short in register 4 of the GameState register file, at key unitIndex
 * * 16 plus the id's low word. Any other kind is read from a map table, using the unit's stored
 * type (property 16777221) to find its row and column through the map's indexByValue list.
 * spawnUnit claims a free slot, fills its properties and places it on the MapView; resetUnitState
 * and syncPosition rewrite subsets of the same properties.
 */
package actor;

import ai.TurnController;
import core.TextRenderer;

public final class UnitData
{
    /**
     * Example: 16777222 is 0x01000006, with top byte 1 and low word 6, so for unit 3 it reads
     * register 4 at key 54. A property with top byte 0, such as 4, reads table 4 at the
     * coordinates of the unit's type.
     */
    public static short getUnitShort(int unitIndex, int property)
    {
        short propType = highByte(property);
        if (propType == 1)
            return fetchUnitShort(unitIndex, property);
        int spec = fetchUnitShort(unitIndex, 16777221);
        return readUnitCell(spec, property);
    }

    public static Object getUnitObject(int unitIndex, int property)
    {
        // As getUnitShort: top byte 1 reads register 4, any other property the table named by its
        // low word, which must hold an Object[][] (table 1, the names).
        short propType = highByte(property);
        if (propType == 1)
            return GameState.getInstance().getDataStore().getObject(4, packKey(property, unitIndex, 16));
        int spec = fetchUnitShort(unitIndex, 16777221);
        int[] coords = lookupEntry(spec);
        Object[] configTables = GameState.getInstance().getConfig().tableEntries;
        int tableIndex = (short)property & 0xFFFF;
        return ((Object[][])configTables[tableIndex])[coords[0]][coords[1]];
    }

    /**
     * Key = unitIndex * 16 + low word, so the low word must stay below 16 to keep one unit's
     * properties apart from the next unit's.
     */
    private static short packKey(int property, int unitIndex, int offset)
    {
        return (short)((unitIndex << 4) + (short)(property & 0xFFFF));
    }

    private static short lowWord(int v)
    {
        return (short)(v & 0xFFFF);
    }

    private static byte highByte(int v)
    {
        return (byte)(v >> 24);
    }

    /**
     * lookupKey is a type id, and the map's indexByValue gives its [row, column] pair. The table
     * chosen by the property's low word must be an int[][].
     */
    public static short readUnitCell(int lookupKey, int property)
    {
        int[] coords = lookupEntry(lookupKey);
        int[][] table = (int[][])GameState.getInstance().getConfig().tableEntries[lowWord(property)];
        return (short)table[coords[0]][coords[1]];
    }

    private static short fetchUnitShort(int unitIndex, int property)
    {
        short key = packKey(property, unitIndex, 16);
        return GameState.getInstance().getDataStore().getShort(4, key);
    }

    /**
     * Only kind-1 properties are stored; a call with any other top byte does nothing.
     */
    public static void setUnitShort(int unitIndex, int property, short value)
    {
        short propType = highByte(property);
        if (propType == 1)
        {
            short key = packKey(property, unitIndex, 16);
            GameState.getInstance().getDataStore().setShort(4, key, value);
        }
    }

    /**
     * Returns null when index is at or past the end of the list. Callers index the result
     * directly, so the id must have an entry.
     */
    private static int[] lookupEntry(int index)
    {
        Object[] lookupArr = GameState.getInstance().getConfig().indexByValue;
        int[] entry = null;
        if (index < lookupArr.length)
            entry = (int[])lookupArr[index];
        return entry;
    }

    /**
     * Scans column 1 or 2 of table 0 and returns the 1-based position of the first match; for
     * example, [5, 7, 9] with value 7 gives 2. A miss, or any other columnId, also returns 1, the
     * same value as a match at the first position.
     */
    public static int findColumnIndex(int columnId, int value)
    {
        int[][] pool = (int[][])GameState.getInstance().getConfig().tableEntries[0];
        if (columnId == 1 || columnId == 2)
        {
            int[] col = pool[(columnId - 1)];
            for (int i = 0; i < col.length; i++)
            {
                if (col[i] == value)
                    return i + 1;
            }
        }
        return 1;
    }

    /**
     * Unlike in findColumnIndex, rowId here is 0-based and limited to 0 to 4; anything outside
     * that range returns 0.
     */
    public static int getTableValue(int columnId, int rowId)
    {
        int[][] pool = (int[][])GameState.getInstance().getConfig().tableEntries[0];
        boolean validCol = columnId == 1 || columnId == 2;
        if (validCol && rowId >= 0 && rowId < 5)
        {
            return pool[(columnId - 1)][rowId];
        }
        return 0;
    }

    /**
     * Example: mask 6 with bitIndex 1 gives 6 & 2 = 2, which equals 1 << 1, so the result is true.
     */
    public static boolean isBitSet(int mask, int bitIndex)
    {
        if ((mask & 1 << bitIndex) == 1 << bitIndex)
            return true;
        return false;
    }

    /**
     * State 4 is what spawnUnit stores for a claimed unit. 0 marks a free slot, 1 a slot mid-claim
     * and 5 a unit that got no spawn point.
     */
    public static boolean isUnitActive(int unitIndex)
    {
        short curState = getUnitShort(unitIndex, 16777222);
        if (curState == 4)
            return true;
        return false;
    }

    public static int spawnUnit(short unitType, short owner, short coordX, short coordY, boolean overrideRally, boolean overrideCoords)
    {
        int unitEnd = GameState.getInstance().getConfig().levels[2];
        int unitIndex = -1;
        // Slots are split in half by owner. With levels[2] = 20, owner 1 searches 0 to 9 and owner
        // 2 searches 10 to 19. Any other owner finds no slot, and -1 is returned.
        if (owner > 0 && owner < 3)
        {
            int unitHalf = unitEnd >> 1;
            int startIdx = (owner - 1) * unitHalf;
            for (int i = 0; i < unitHalf; i++)
            {
                int checkIdx = startIdx + i;
                short checkState = getUnitShort(checkIdx, 16777222);
                // The slot is marked 1 at once, and the loop stops at the first free one.
                if (checkState == 0)
                {
                    setUnitShort(checkIdx, 16777222, (short)1);
                    unitIndex = checkIdx;
                    break;
                }
            }
        }
        if (unitIndex != -1)
        {
            // Stat 2 is the units-spawned counter in GameState.addToCounter.
            GameState.getInstance().addToCounter(owner, 2, 1);
            setUnitShort(unitIndex, 16777220, owner);
            setUnitShort(unitIndex, 16777222, (short)4);
            setUnitShort(unitIndex, 16777221, unitType);
            // When overrideRally is true the slot keeps whatever position it held before. Either
            // way, a found spawn point overwrites these values below.
            if (!overrideRally)
            {
                setUnitShort(unitIndex, 16777216, coordX);
                setUnitShort(unitIndex, 16777217, coordY);
            }
            short health = readUnitCell(unitType, 4);
            setUnitShort(unitIndex, 16777224, health);
            setUnitShort(unitIndex, 16777227, (short)0);
            setUnitShort(unitIndex, 16777225, (short)-1);
            setUnitShort(unitIndex, 16777223, (short)-1);
            setUnitShort(unitIndex, 16777230, (short)-1);
            if (TurnController.retreating != null)
                TurnController.retreating[unitIndex] = false;
            if (TurnController.waiting != null)
                TurnController.waiting[unitIndex] = false;
            // The default spawn point comes from lookupPairs. Owner 1 reads indexes 4 and 5 and
            // owner 2 reads 6 and 7, because addition binds before the shift.
            int sx = GameState.getInstance().getConfig().lookupPairs[(owner - 1) + 2 << 1];
            int sy = GameState.getInstance().getConfig().lookupPairs[((owner - 1) + 2 << 1) + 1];
            int[] pos = null;
            if (!overrideCoords)
                pos = MapView.getInstance().findSpawnPoint(sx, sy);
            else
                pos = MapView.getInstance().findSpawnPoint(coordX, coordY);
            MapView.getInstance().releaseUnit(unitIndex);
            if (pos != null)
            {
                // syncPosition copies the old position into properties 2 and 3 first; the copies
                // below then set 12, 13, 2 and 3 to the new position.
                syncPosition(unitIndex);
                setUnitShort(unitIndex, 16777216, (short)pos[0]);
                setUnitShort(unitIndex, 16777217, (short)pos[1]);
                setUnitShort(unitIndex, 16777228, getUnitShort(unitIndex, 16777216));
                setUnitShort(unitIndex, 16777229, getUnitShort(unitIndex, 16777217));
                setUnitShort(unitIndex, 16777218, getUnitShort(unitIndex, 16777216));
                setUnitShort(unitIndex, 16777219, getUnitShort(unitIndex, 16777217));
                MapView.getInstance().moveUnit(unitIndex, pos[0], pos[1]);
                MapView.getInstance().markUnit(unitIndex, false);
                TextRenderer.log("" + unitIndex + " belong to owner (" + owner + ") is alive at (x,y)" + pos[0] + "," + pos[1]);
            }
            else
            {
                // The slot stays claimed with state 5 and its index is still returned, so a result
                // other than -1 does not by itself mean the unit was placed.
                setUnitShort(unitIndex, 16777222, (short)5);
                TextRenderer.log("Couldnt find a valid spawn points!! Spawning of unit " + unitIndex + " is denied");
            }
        }
        return unitIndex;
    }

    public static void syncPosition(int unitIndex)
    {
        short posX = getUnitShort(unitIndex, 16777216);
        setUnitShort(unitIndex, 16777218, posX);
        short posY = getUnitShort(unitIndex, 16777217);
        setUnitShort(unitIndex, 16777219, posY);
    }

    /**
     * Sets the same properties spawnUnit resets (11 to 0; 9, 7 and 14 to -1) and copies the
     * current position into 12 and 13. Type, owner, health and state are left unchanged.
     */
    public static void resetUnitState(int unitIndex)
    {
        setUnitShort(unitIndex, 16777227, (short)0);
        setUnitShort(unitIndex, 16777225, (short)-1);
        setUnitShort(unitIndex, 16777223, (short)-1);
        setUnitShort(unitIndex, 16777230, (short)-1);
        short posX = getUnitShort(unitIndex, 16777216);
        setUnitShort(unitIndex, 16777228, posX);
        short posY = getUnitShort(unitIndex, 16777217);
        setUnitShort(unitIndex, 16777229, posY);
    }

    public static void setTargetPosition(int unitIndex, short destX, short destY, short landmarkId)
    {
        setUnitShort(unitIndex, 16777218, destX);
        setUnitShort(unitIndex, 16777219, destY);
        setUnitShort(unitIndex, 16777226, landmarkId);
    }
}
