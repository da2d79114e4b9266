/*
 * Reads and writes tile records held as shorts in area 6 of the GameState data store, eight slots
 * per tile at tilePtr * 8 + field, and reads per-faction base stats from the config.
 */
package actor;

public final class TileAccess
{
    // Each tile occupies eight shorts in the data store.
    public static short readTileField(int tilePtr, int fieldOffset)
    {
		// For tilePtr 3 and field 2 the offset is 26; the sum is cast to short before the lookup.
		int totalOffset = (tilePtr << 3) + fieldOffset;
		return GameState.getInstance().getDataStore().getShort(6, (short)totalOffset);
    }

    public static void writeTileField(int tilePtr, int fieldOffset, short value)
    {
		int totalOffset = (tilePtr << 3) + fieldOffset;
		GameState.getInstance().getDataStore().setShort(6, (short)totalOffset, value);
    }

    public static boolean isTileActive(int tilePtr)
    {
		return readTileField(tilePtr, 2) != 5;
    }

    public static short readCellValue(int faction, int column)
    {
		// faction is 1-based.
		return (short)GameState.getInstance().getConfig().baseStats[faction - 1][column];
    }

    public static int getBaseMaxHealth(int index)
    {
		// Only indexes 0 to 2 are accepted; any other returns 0.
		if(index <= -1 || index >= 3)
			return 0;
		else
			return readCellValue(GameState.getFaction(index + 1), 0);
    }

    public static int initTile(short unitId, short ownerId, int tilePtr)
    {
		// Fields 2, 3, 4, 6 and 7 are not written and keep their previous values.
		TileAccess.writeTileField(tilePtr, 0, ownerId);
		TileAccess.writeTileField(tilePtr, 1, unitId);
		TileAccess.writeTileField(tilePtr, 5, (short)-1);

		return tilePtr;
    }
}
