package actor;

public final class MapData
{
    public int upgradeTable[][];
    public int progressCurve[];
    public int idTable[][];
    public Object nameTable[][];
    // Tables numbered by their position in tableEntries.
    public int table2[][];
    public int table3[][];
    public int table8[][];
    public int table9[][];
    public int table4[][];
    public int table5[][];
    public int table6[][];
    public int table7[][];
    public int table11[][];
    public int table10[][];
    public int table12[][];
    public int table13[][];
    public int table14[][];
    public int table15[][];
    public int table16[][];
    public int table17[][];
    public int table18[][];
    public int table19[][];
    public int table20[][];
    public int table21[][];
    public int table22[][];
    public int table23[][];
    public int table24[][];
    public int baseStats[][];
    /**
     * Built while every table is still null. parseBundle replaces it once the tables are read.
     * Index 0 is ids, 1 is names, and n is tableN.
     */
    public Object tableEntries[] = {
        idTable, nameTable, table2, table3, table4, table5, table6, table7, 
        table8, table9, table10, table11, table12, table13, table14, table15, 
        table16, table17, table18, table19, table20, table21, table22, table23, 
        table24
    };
    public boolean embeddedImages;
    public int levels[];
    /**
     * Flat two-int entries, where entry i sits at 2i and 2i+1. For example, i = 3 reads lookupPairs[6]
     * and lookupPairs[7].
     */
    public int lookupPairs[];
    /**
     * Filled by buildIndex. indexByValue[id] is {row, column} in idTable, or null if the id is absent.
     */
    public Object indexByValue[];

    public MapData()
    {
    }

    public final int getFirst(int i)
    {
        return lookupPairs[i << 1];
    }

    public final int[] getPair(int i)
    {
        return new int[] {
            lookupPairs[i << 1], lookupPairs[(i << 1) + 1]
        };
    }

    public final int getSecond(int i)
    {
        return lookupPairs[(i << 1) + 1];
    }
}
