/*
 * Holds one match's shared state: a RegisterFile of typed slots, plus per-player arrays and
 * counters. Most of it is reached through static accessors that go through the static instance
 * field. init builds seven registers sized from the map's levels table and zeroes every per-player
 * field. The constructor only calls init, so instance has to be assigned separately before any
 * static getter runs. Most getters map player 1 to one slot and every other id to the next slot,
 * so an id outside 1 and 2 reads player 2's data.
 */
package actor;

import ai.SlotMath;
import vm.registers.RegisterFile;

public final class GameState
{
    /**
     * Static, so shared by every GameState; init sets both to the map's levels[20].
     */
    public static int p1Units = 0;
    public static int p2Units = 0;
    public static volatile boolean running = false;
    public static volatile boolean loading = false;
    /**
     * Returns the static field as it stands, which is null until something assigns instance and
     * null again after release.
     */
    public static synchronized GameState getInstance()
    {
            return instance;
    }

    /**
     * The constructor does not assign this, so whoever creates a GameState must store it here
     * before the static accessors are used.
     */
    public static GameState instance;
    /**
     * Holds registers 0 to 6, with widths and kinds fixed in init. The code reads register 0 as
     * Objects, registers 1 and 3 as ints, register 4 as shorts and register 5 as an int array.
     */
    private RegisterFile dataStore;
    private MapData config;
    /**
     * Each two-element per-player array is indexed by playerId - 1.
     */
    public boolean cannotPayShown[] = new boolean[2];
    public boolean slotsFullShown[] = new boolean[2];
    public boolean engagementShown[] = new boolean[2];
    public int superweaponCharge[] = new int[2];
    public int baseSteamIncome[] = new int[2];
    public int baseIronIncome[] = new int[2];
    public int pointSteamIncome[] = new int[2];
    public int pointIronIncome[] = new int[2];
    public int rallyCount[] = new int[2];
    /**
     * Two players by four entries; init replaces it with a fresh zeroed array.
     */
    public short trainedByType[][] = new short[2][4];
    public GameHost host;
	public int p1SuperweaponShots;
    public int p1SuperweaponDamage;
    public int p1Kills;
    public int p1UnitsSpawned;
    public int p1SteamGathered;
    public int p1IronGathered;
    public int p2SuperweaponShots;
    public int p2SuperweaponDamage;
    public int p2Kills;
    public int p2UnitsSpawned;
    public int p2SteamGathered;
    public int p2IronGathered;

    public final void init(MapData map, GameHost hostHandler)
    {
            // Resetting side to 0 makes getActiveSide decide the active side again for the new
            // map.
            side = 0;
            this.host = hostHandler;
            this.config = map;
            // Register 4 gets 16 shorts per unit slot, which matches UnitData's key of unitIndex *
            // 16 + property low word. With levels[2] = 20 it holds 320 entries.
            short resourceLimit = (short)(map.levels[2] << 4);
            // Addition binds before the shift, so the width is (levels[24] + 2) * 8; with
            // levels[24] = 3 that is 40.
            short unitTypeLimit = (short)(map.levels[24] + 2 << 3);
            // Widths and kinds pair up by position, one pair per register, so both arrays must
            // keep the same length and order.
            short[] widths = { 10, 21, 4, 21, resourceLimit, 60, unitTypeLimit };
            byte[] kinds = { 0, 1, 0, 1, 2, 1, 2 };
            this.dataStore = new RegisterFile(widths, kinds);
            p1Units = p2Units = map.levels[20];
            this.trainedByType = new short[2][4];
            this.cannotPayShown[0] = false;
            this.cannotPayShown[1] = false;
            this.slotsFullShown[0] = false;
            this.slotsFullShown[1] = false;
            this.engagementShown[0] = false;
            this.engagementShown[1] = false;
            this.superweaponCharge[0] = 0;
            this.superweaponCharge[1] = 0;
            this.baseSteamIncome[0] = 0;
            this.baseSteamIncome[1] = 0;
            this.baseIronIncome[0] = 0;
            this.baseIronIncome[1] = 0;
            this.pointSteamIncome[0] = 0;
            this.pointSteamIncome[1] = 0;
            this.pointIronIncome[0] = 0;
            this.pointIronIncome[1] = 0;
            this.rallyCount[0] = 0;
            this.rallyCount[1] = 0;
            this.trainedByType = new short[2][4];
            this.p1SuperweaponShots = 0;
            this.p1SuperweaponDamage = 0;
            this.p1Kills = 0;
            this.p1UnitsSpawned = 0;
            this.p1SteamGathered = 0;
            this.p1IronGathered = 0;
            this.p2SuperweaponShots = 0;
            this.p2SuperweaponDamage = 0;
            this.p2Kills = 0;
            this.p2UnitsSpawned = 0;
            this.p2SteamGathered = 0;
            this.p2IronGathered = 0;
    }

    public GameState(MapData map, GameHost hostHandler)
    {
            init(map, hostHandler);
    }

    public final RegisterFile getDataStore()
    {
            return this.dataStore;
    }

    public final MapData getConfig()
    {
            return this.config;
    }

    /**
     * Reads register 3, slot 9 for player 1 and slot 10 for any other id.
     */
    public static int getCapabilities(int playerId)
    {
            if (playerId == 1)
                    return getInstance().dataStore.getInt(3, 9);
            return getInstance().dataStore.getInt(3, 10);
    }

    /**
     * Stored in slots 1 and 2, which getSteam reads.
     */
    public static void setSteam(int playerId, int value)
    {
            if (playerId == 1)
                    getInstance().dataStore.setInt(3, 1, value);
            else
                    getInstance().dataStore.setInt(3, 2, value);
    }

    /**
     * statIdx 0 to 5 select iron, steam, units spawned, kills, superweapon damage and superweapon
     * shots. Any other index changes nothing, and any playerId other than 1 adds to player 2's
     * totals.
     */
    public final void addToCounter(int playerId, int statIdx, int amount) 
    {
		if (playerId == 1) 
		{
			switch (statIdx) 
			{
			case 0:
				p1IronGathered += amount;
				break;
			case 1:
				p1SteamGathered += amount;
				break;
			case 2:
				p1UnitsSpawned += amount;
				break;
			case 3:
				p1Kills += amount;
				break;
			case 4:
				p1SuperweaponDamage += amount;
				break;
			case 5:
				p1SuperweaponShots += amount;
				break;
			}

		} 
		else 
		{
			switch (statIdx) 
			{
			case 0:
				p2IronGathered += amount;
				break;
			case 1:
				p2SteamGathered += amount;
				break;
			case 2:
				p2UnitsSpawned += amount;
				break;
			case 3:
				p2Kills += amount;
				break;
			case 4:
				p2SuperweaponDamage += amount;
				break;
			case 5:
				p2SuperweaponShots += amount;
				break;
			}
		}
	}
    public static int getSteam(int playerId)
    {
            if (playerId == 1)
                    return getInstance().dataStore.getInt(3, 1);
            return getInstance().dataStore.getInt(3, 2);
    }

    /**
     * Stored in slots 5 and 6, which getIron reads.
     */
    public static void setIron(int playerId, int value)
    {
            if (playerId == 1)
                    getInstance().dataStore.setInt(3, 5, value);
            else
                    getInstance().dataStore.setInt(3, 6, value);
    }

    public static int getSteamIncome(int playerId)
    {
            if (playerId == 1)
                    return getInstance().dataStore.getInt(3, 3);
            return getInstance().dataStore.getInt(3, 4);
    }

    /**
     * Stored in slots 17 and 18, which getSuperweaponPrice reads.
     */
    public static void setSuperweaponPrice(int playerId, int value)
    {
            if (playerId == 1)
                    getInstance().dataStore.setInt(3, 17, value);
            else
                    getInstance().dataStore.setInt(3, 18, value);
    }

    public static int getIron(int playerId)
    {
            if (playerId == 1)
                    return getInstance().dataStore.getInt(3, 5);
            return getInstance().dataStore.getInt(3, 6);
    }

    public static int getIronIncome(int playerId)
    {
            if (playerId == 1)
                    return getInstance().dataStore.getInt(3, 7);
            return getInstance().dataStore.getInt(3, 8);
    }

    /**
     * Player 1's base is tile 0 and any other id's base is tile 1; field 3 of that tile is
     * returned.
     */
    public static int getBaseHealth(int playerId)
    {
            int baseTile = playerId == 1 ? 0 : 1;
            return TileAccess.readTileField(baseTile, 3);
    }

    public static int getFaction(int playerId)
    {
            if (playerId == 1)
                    return getInstance().dataStore.getInt(1, 3);
            return getInstance().dataStore.getInt(1, 4);
    }

    /**
     * A single slot, register 3 slot 19, shared by both players.
     */
    public static int getMatchEnd()
    {
            return getInstance().dataStore.getInt(3, 19);
    }

    /**
     * Reads the same two slots as getFaction with the players swapped.
     */
    public static int getOpponentFaction(int playerId)
    {
            if (playerId == 1)
                    return getInstance().dataStore.getInt(1, 4);
            return getInstance().dataStore.getInt(1, 3);
    }

    public static int getSuperweaponPrice(int playerId)
    {
            if (playerId == 1)
                    return getInstance().dataStore.getInt(3, 17);
            return getInstance().dataStore.getInt(3, 18);
    }

    /**
     * Register 3 slot 0, shared by both players.
     */
    public static int getTicks()
    {
            return getInstance().dataStore.getInt(3, 0);
    }

    /**
     * Counts the leading non-zero entries among the player's six slots in register 5 and stops at
     * the first zero, so a zero hides every later slot. The result runs from 0 to 6, and it is 0
     * for any id outside 1 and 2.
     */
    public static byte countOccupied(int playerId)
    {
            byte count = 0;
            if ((playerId <= 0) || (playerId >= 3))
                    return count;
            int[] slotArray = (int[])getInstance().dataStore.getRegister(5);
            for (int i = 0; i < 6; i++)
            {
                    // SlotMath.slotIndex turns the player id and the local slot 0 to 5 into an
                    // index into register 5.
                    int slotValue = slotArray[SlotMath.slotIndex(playerId, i)];
                    if (slotValue == 0)
                            break;
                    count = (byte)(count + 1);
            }
            return count;
    }

    /**
     * release does not reset these two statics.
     */
    public static byte mode = -1;
    public static byte previousMode = -1;
    public final GameHost getHost()
    {
            return this.host;
    }

    /**
     * Drops the instance's config and host and then the static reference; instance must be
     * non-null here or the first dereference throws NullPointerException.
     */
    public static void release()
    {
            side = 0;
            instance.config = null;
            instance.host = null;
            instance = null;
    }

    public static String nameSideOne;
    public static String nameSideTwo;
    private static int side;

    /**
     * Player 2 reads register 0 slot 1 and every other id reads slot 0; getNameOther uses the
     * opposite slot.
     */
    public static String getNameForSide(int playerId)
    {
            int nameIndex = playerId == 2 ? 1 : 0;
            return (String)getInstance().dataStore.getObject(0, nameIndex);
    }

    public static String getNameOther(int playerId)
    {
            int nameIndex = playerId == 2 ? 0 : 1;
            return (String)getInstance().dataStore.getObject(0, nameIndex);
    }

    public static void updateSteamIncome(int playerId)
    {
            // playerId must be 1 or 2 for the array index. The sum is capped at levels[37] and
            // stored in the slots getSteamIncome reads.
            int value = getInstance().baseSteamIncome[(playerId - 1)] + getInstance().pointSteamIncome[(playerId - 1)];
            // Example: a base of 3 plus a point income of 4 gives 7, and with levels[37] = 5 the
            // stored income is 5.
            if (value >= getInstance().config.levels[37])
                    value = getInstance().config.levels[37];
            if (playerId == 1)
                    getInstance().dataStore.setInt(3, 3, value);
            else
                    getInstance().dataStore.setInt(3, 4, value);
    }

    public static void updateIronIncome(int playerId)
    {
            // Capped at levels[38] and stored in the slots getIronIncome reads.
            int value = getInstance().baseIronIncome[(playerId - 1)] + getInstance().pointIronIncome[(playerId - 1)];
            if (value >= getInstance().config.levels[38])
                    value = getInstance().config.levels[38];
            if (playerId == 1)
                    getInstance().dataStore.setInt(3, 7, value);
            else
                    getInstance().dataStore.setInt(3, 8, value);
    }

    private static int lastSnapshot = 0;
    private static long lastTimestamp;
    /**
     * Returns register 1 slot 0 on every call. The static snapshot and timestamp are refreshed
     * only when that value has changed or when more than ten seconds have passed since the last
     * refresh.
     */
    public static int pollCount()
    {
            int snapshot = getInstance().dataStore.getInt(1, 0);
            if ((System.currentTimeMillis() - lastTimestamp > 10000L) || (lastSnapshot != snapshot))
            {
                    lastSnapshot = snapshot;
                    lastTimestamp = System.currentTimeMillis();
            }
            return snapshot;
    }

    /**
     * Half of levels[2], the same count of unit slots each owner searches in UnitData.spawnUnit;
     * for example, 20 gives 10.
     */
    public static short getHalfCapacity()
    {
            return (short)(getInstance().config.levels[2] >> 1);
    }

    /**
     * Caches the answer in side: 1 if register 1 slot 1 is zero, otherwise 2 if slot 2 is zero. If
     * neither slot is zero, side stays 0 and the next call checks again.
     */
    public static int getActiveSide()
    {
            if (side == 0)
            {
                    if (getInstance().dataStore.getInt(1, 1) == 0)
                    {
                            side = 1;
                    }
                    else
                    {
                            if (getInstance().dataStore.getInt(1, 2) == 0)
                    side = 2;
                }
            }
        return side;
    }
}
