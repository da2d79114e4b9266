/*
 * Loads the game's static unit and building tables once, during class initialization. The static
 * block first decodes the unit file through loadUnitData into unitBlob, unitNames, unitFlags and
 * unitVariants. It then reads the building file as nine length-prefixed int tables through
 * readIntTable. Both files are fetched with MenuScreen2.readResource from a path built on
 * Timer.dataFolder. Other code reads the results straight from these public static fields, so they
 * hold loaded data only after initialization completes.
 */
package actor;

import app.game.MenuScreen2;
import java.io.IOException;
import java.util.Hashtable;

public final class GameData
{

	/**
	 * Static initializers run in textual order, so these sizes must stay above unitVariants and
	 * the static block, which both read them.
	 */
	private static int dimX = 10;
	private static int dimY = 4;
	private static int dimZ = 8;
    public static int unitVariants[][][][] = new int[dimX][dimY][dimZ][];
    /**
     * Six flag bytes per unit sit at unit * 6 + field, so 48 bytes hold eight units.
     */
    public static byte unitFlags[] = new byte[48];
    public static byte unitBlob[];
    public static String unitNames[];
    public static int buildingData[][];
    public static int buildingLevels[][];
    public static int buildingSizes[][];
    private static int bodyHeight = 8;
    private static int tileWidth = 20;
    private static int tileHeight = 20;
    private static int sizeXL = 20 + 4;
    private static int sizeXXL = 20 + 4;
	public static String actionKey = "cc_action";
	public static int typeNone = 0;	
	public static int typeOne = 1;	
	public static int typeTwo = 2;	
    public static int buildingRanges[][];
	public static String tilesKey = "cc_tiles";

	public static int tileWidthPx = 16;
	public static int tileHeightPx = 16;

    public static int unitSize = bodyHeight;
    public static int unitCosts[][];
    public static int unitHealth[][];
    public static int unitSpeeds[][];
    public static long tickInterval = 100L;
    public static int rowCountA = tileWidth;
    public static int rowCountB = tileHeight;
    public static int rowCountC = sizeXL;
    public static int rowCountD = sizeXXL;
    public static Hashtable imageCache = new Hashtable();
    public static final int quadrantOffsets[] = {
        0, 0, 1, 1
    };

    public GameData()
    {
    }

    static 
    {
		loadUnitData();

        core.TextRenderer.log("loading Building Data");
        try
        {   
            byte resource[] = MenuScreen2.readResource((new StringBuffer()).append("/res").append(Timer.dataFolder).append("bdg.dat").toString());             
            java.io.ByteArrayInputStream bytearrayinputstream = new java.io.ByteArrayInputStream(resource);
            java.io.DataInputStream datainputstream = new java.io.DataInputStream(bytearrayinputstream);
            try
            {
                // The nine tables are read back to back in this fixed order, and each starts with
                // its own row count, so a table moved in the file shifts every later field.
                buildingData = readIntTable(datainputstream);
                buildingLevels = readIntTable(datainputstream);
                buildingSizes = readIntTable(datainputstream);
                buildingRanges = readIntTable(datainputstream);
                unitHealth = readIntTable(datainputstream);
                unitCosts = readIntTable(datainputstream);
                // The seventh and eighth tables are read only to advance the stream to unitSpeeds.
                readIntTable(datainputstream);
                readIntTable(datainputstream);
                unitSpeeds = readIntTable(datainputstream);
                core.TextRenderer.log("=======================================================");
            }
            catch(Exception e)
            {
                core.TextRenderer.log("Error loading Building Data");
            }
            datainputstream.close();
            bytearrayinputstream.close();
        }
        catch(IOException ioexception) { }
    }

    /**
     * Decodes the unit file: a byte count with that many raw bytes, a name count with that many
     * UTF strings, then a marker-separated byte stream ending at -127.
     */
    private static void loadUnitData()
    {
        try
        {   
            byte resource[] = MenuScreen2.readResource((new StringBuffer()).append("/res").append(Timer.dataFolder).append("ua.dat").toString());
            java.io.ByteArrayInputStream bytearrayinputstream = new java.io.ByteArrayInputStream(resource);
            java.io.DataInputStream datainputstream = new java.io.DataInputStream(bytearrayinputstream);
			unitBlob = new byte[datainputstream.readInt()];
			datainputstream.read(unitBlob);
			unitNames = new String[datainputstream.readInt()];
			for(int index = 0; index < unitNames.length; index++)
			{
				unitNames[index] = datainputstream.readUTF();
			}
			unitFlags = new byte[48];
			unitVariants = new int[dimX][dimY][dimZ][];
			int curUnit = 0;
			int curVarIndx = 0;
			int curData = 0;
			int curDataIndx = 0;
			byte variantLength = 0;
			byte elem;
			// Marker bytes: -124 moves to the next unit, -122 to the next variant of the same
			// unit, and -120 to the next field; any other byte is data, so data values cannot be
			// -127, -124, -122 or -120.
			for(elem = datainputstream.readByte(); elem != -127; elem = datainputstream.readByte())
			{
				if(elem == -124)
				{
					curVarIndx = 0;
					curData = 0;
					curUnit++;
				}
				else if(elem == -122)
				{
					curData = 0;
					curVarIndx++;
				}
				else if(elem == -120)
				{
					curDataIndx = 0;
					curData++;
				}
				else
				{
					// Variant 0 carries the unit's flags; later variants begin with a length byte
					// in field 0 and fill fields 1 and up as arrays of that length, stored at
					// variant index minus one and field index minus one.
					if(curVarIndx == 0)
						unitFlags[curUnit * 6 + curData] = elem;
					else if(curData == 0)
					{
						variantLength = elem;
					} 
					else
					{
						// Traced: after -122, the bytes 3, -120, 7, 8, 9 set variantLength to 3,
						// then allocate unitVariants[unit][0][0] as int[3] holding {7, 8, 9}; only
						// -120 resets curDataIndx, so the length byte must be followed by -120.
						if(curDataIndx == 0)
							unitVariants[curUnit][curVarIndx - 1][curData - 1] = new int[variantLength];
						unitVariants[curUnit][curVarIndx - 1][curData - 1][curDataIndx] = elem;
					}
					curDataIndx++;				
				}
			}
			datainputstream.close();
			bytearrayinputstream.close();
        }
        catch(IOException ioexception) 
        {
			ioexception.printStackTrace();
            core.TextRenderer.log("Error loading Unit Data");
        }
    }

    /**
     * Reads one table as a row count, then each row's length and that many ints, and logs it with
     * braces and commas; any exception, including end of stream, yields null instead of
     * propagating.
     */
    private static int [][] readIntTable(java.io.DataInputStream datainputstream)
    {
        try
        {
            int count = datainputstream.readInt();
            int table[][] = new int[count][];
            String toLog = "";
            toLog = (new StringBuffer()).append(toLog).append("{\n").toString(); 
            for(int k = 0; k < count; k++)
            {
                int rowLength = datainputstream.readInt();
                int row[] = new int[rowLength];
                toLog = (new StringBuffer()).append(toLog).append("{").toString();
                for(int l = 0; l < rowLength; l++)
                {
                    row[l] = datainputstream.readInt();
                    toLog = (new StringBuffer()).append(toLog).append(row[l]).append(",").toString();
                }

                toLog = (new StringBuffer()).append(toLog).append("}\n").toString(); 
                table[k] = row;
            }
            toLog = (new StringBuffer()).append(toLog).append("}\n").toString();            

            core.TextRenderer.log(toLog);
            return table;
        }
        catch(Exception exception)
        {
            return null;
        }
    }
}
