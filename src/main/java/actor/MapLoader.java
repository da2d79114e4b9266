/*
 * Decodes a map bundle from a byte array into a MapData and a UnitStats, returned as a two-element
 * array in that order. parseBundle reads every section in sequence from one DataInputStream, so
 * the read order here must match the writer exactly. The small readers each consume a fixed-size
 * or length-prefixed block. Images named in the bundle are either decoded from embedded bytes or
 * loaded by name through the ScreenManager engine, then stored in its image table under that name.
 * After reading, tableEntries is rebuilt and buildIndex maps each id to its position in idTable.
 */
package actor;

import app.game.ScreenManager;
import core.GameCanvas;
import core.TextRenderer;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class MapLoader
{
    /**
     * Any failure, such as end of stream or a bad type tag, is rethrown unchanged through
     * sneakyThrow, so callers can receive checked exceptions though none are declared; the finally
     * block closes both streams on every path.
     */
    public static Object[] parseBundle(byte[] raw)
    {
        try
        {
            ByteArrayInputStream memStream = new ByteArrayInputStream(raw);
            DataInputStream dataIn = new DataInputStream(memStream);

            try
            {
                Object results[] = new Object[2];
                MapData mapData = new MapData();
                UnitStats unitStats = new UnitStats();
                results[0] = mapData;
                results[1] = unitStats;

                // Decides later whether each image arrives as bytes in the stream or only as a
                // name to load.
                mapData.embeddedImages = dataIn.readBoolean();
                mapData.levels = readIntArray(dataIn, dataIn.readInt());
                // These strings are read only to move past them; the result is dropped.
                readObjectArray(dataIn, dataIn.readInt());

                // Every table below has two rows of numColumn values, so with numColumn = 10 each
                // int table takes 20 ints. Tables are read in the order 8, 9, 4 to 7, 11, 10,
                // which differs from their numbering; moving a line shifts every later table.
                int numColumn = dataIn.readInt();
                mapData.idTable = readIntMatrix(dataIn, 2, numColumn);
                mapData.nameTable = readObjectMatrix(dataIn, 2, numColumn);
                mapData.table2 = readIntMatrix(dataIn, 2, numColumn);
                mapData.table3 = readIntMatrix(dataIn, 2, numColumn);
                mapData.table8 = readIntMatrix(dataIn, 2, numColumn);
                mapData.table9 = readIntMatrix(dataIn, 2, numColumn);
                mapData.table4 = readIntMatrix(dataIn, 2, numColumn);
                mapData.table5 = readIntMatrix(dataIn, 2, numColumn);
                mapData.table6 = readIntMatrix(dataIn, 2, numColumn);
                mapData.table7 = readIntMatrix(dataIn, 2, numColumn);
                mapData.table11 = readIntMatrix(dataIn, 2, numColumn);
                mapData.table10 = readIntMatrix(dataIn, 2, numColumn);
                mapData.table12 = readIntMatrix(dataIn, 2, numColumn);
                mapData.table13 = readIntMatrix(dataIn, 2, numColumn);
                mapData.table14 = readIntMatrix(dataIn, 2, numColumn);
                mapData.table15 = readIntMatrix(dataIn, 2, numColumn);
                mapData.table16 = readIntMatrix(dataIn, 2, numColumn);
                mapData.table17 = readIntMatrix(dataIn, 2, numColumn);
                mapData.table18 = readIntMatrix(dataIn, 2, numColumn);
                mapData.table19 = readIntMatrix(dataIn, 2, numColumn);
                mapData.table20 = readIntMatrix(dataIn, 2, numColumn);
                mapData.table21 = readIntMatrix(dataIn, 2, numColumn);
                mapData.table22 = readIntMatrix(dataIn, 2, numColumn);
                mapData.table23 = readIntMatrix(dataIn, 2, numColumn);
                mapData.table24 = readIntMatrix(dataIn, 2, numColumn);

                // Unlike the tables above, each baseStats row carries its own length; TileAccess
                // reads it as baseStats[faction - 1][column].
                int rowCount = dataIn.readInt();
                mapData.baseStats = new int[rowCount][];
                for(int k = 0;k < rowCount;k++)
                {
                    int rowLength = dataIn.readInt();
                    int row[] = new int[rowLength];
                    for(int col = 0;col < rowLength;col++)
                        row[col] = dataIn.readInt();

                    mapData.baseStats[k] = row;
                }

                // The length prefix counts ints, not pairs, so a count of 8 gives four entries for
                // getPair.
                mapData.lookupPairs = readIntArray(dataIn, dataIn.readInt());
                // No size is read here: the column count comes from levels[34], so levels must
                // hold at least 35 values.
                mapData.upgradeTable = readIntMatrix(dataIn, 2, mapData.levels[34]);
                mapData.progressCurve = readIntArray(dataIn, dataIn.readInt());
                
                // Fifteen ints follow in this fixed stream order, which differs from the field
                // order in UnitStats.
                unitStats.frameCount = dataIn.readInt();
                unitStats.frameWidth = dataIn.readInt();
                unitStats.fullMeter = dataIn.readInt();
                unitStats.captureStep = dataIn.readInt();
                unitStats.defense = dataIn.readInt();
                unitStats.speed = dataIn.readInt();
                unitStats.frameHeight = dataIn.readInt();
                unitStats.cost = dataIn.readInt();
                unitStats.rangeMin = dataIn.readInt();
                unitStats.sightRadius = dataIn.readInt();
                unitStats.buildTime = dataIn.readInt();
                unitStats.captureRadius = dataIn.readInt();
                unitStats.damageBase = dataIn.readInt();
                unitStats.damageBonus = dataIn.readInt();
                unitStats.armor = dataIn.readInt();

                unitStats.colours = readIntArray(dataIn, dataIn.readInt());
                unitStats.checkpointKinds = readIntArray(dataIn, dataIn.readInt());
                unitStats.animTimes = readIntArray(dataIn, dataIn.readInt());
                unitStats.checkpointIncome = readIntArray(dataIn, dataIn.readInt());
                unitStats.soundIndexes = readIntArray(dataIn, dataIn.readInt());

                // Each tile byte is stored as a full 4-byte int and narrowed to its low 8 bits.
                // For example, 300 becomes 44.
                int tileRows = dataIn.readInt();
                unitStats.tiles = new byte[tileRows][];
                int index = 0;
                while(index < tileRows) 
                {
                    int rowLength = dataIn.readInt();
                    byte tileRow[] = new byte[rowLength];
                    for(int pos = 0;pos < rowLength;pos++)
                        tileRow[pos] = (byte)dataIn.readInt();

                    unitStats.tiles[index] = tileRow;
                    index++;
                }
                
                // readBytes uses readFully, so a stream shorter than the prefix throws
                // EOFException rather than returning partial data.
                unitStats.blocking = readBytes(dataIn, dataIn.readInt());
                unitStats.portraitData = readBytes(dataIn, dataIn.readInt());

                // Two ints and two int arrays are read and dropped to reach the image section.
                dataIn.readInt();
                dataIn.readInt();
                readIntArray(dataIn, dataIn.readInt());
                readIntArray(dataIn, dataIn.readInt());
                // Requires GameCanvas.engine to be a ScreenManager; images are cached in its table
                // keyed by name.
                Hashtable imageCache = ((ScreenManager)GameCanvas.engine).images;

                if(mapData.embeddedImages)
                {
                    int imgSize;
                    byte imgData[];
                    Image img;
                    
                    unitStats.tilesetName = dataIn.readUTF();

                    // Short-circuit evaluation reads image bytes only when the size is positive,
                    // so a size of 0 consumes just the size int and keeps the stream aligned; a
                    // decoded image is cached under the name just read.
                    if((imgSize = dataIn.readInt()) > 0 && (img = Image.createImage(imgData = readBytes(dataIn, imgSize), 0, imgData.length)) != null)
                        imageCache.put(unitStats.tilesetName, img);

                    unitStats.spriteName = dataIn.readUTF();
                    if((imgSize = dataIn.readInt()) > 0 && (img = Image.createImage(imgData = readBytes(dataIn, imgSize), 0, imgData.length)) != null)
                        imageCache.put(unitStats.spriteName, img);
                } 
                else 
                {
                    Image img;
                    unitStats.tilesetName = dataIn.readUTF();
                    // Only the name is in the stream here; a null from loadImage leaves no cache
                    // entry.
                    if((img = ((ScreenManager)GameCanvas.engine).loadImage(unitStats.tilesetName)) != null)
                        imageCache.put(unitStats.tilesetName, img);

                    unitStats.spriteName = dataIn.readUTF();
                    if((img = ((ScreenManager)GameCanvas.engine).loadImage(unitStats.spriteName)) != null)
                        imageCache.put(unitStats.spriteName, img);
                }

                // The count is one signed byte, so at most 127 labels; each label is its name,
                // then an image size and bytes when images are embedded.
                byte labelCount = dataIn.readByte();
                unitStats.labels = new String[labelCount];
                for(int k = 0;k < labelCount;k++) 
                {
                    unitStats.labels[k] = dataIn.readUTF();
                    if(mapData.embeddedImages) {
                        int imgSize;
                        byte labelImageData[];
                        Image image;
                        if((imgSize = dataIn.readInt()) > 0 && (image = Image.createImage(labelImageData = readBytes(dataIn, imgSize), 0, labelImageData.length)) != null)
                            imageCache.put(unitStats.labels[k], image);
                    } 
                    else 
                    {
                        Image labelImage;
                        // An empty label name is kept in labels, but nothing is loaded for it.
                        if(unitStats.labels[k].length() > 0 && (labelImage = ((ScreenManager)GameCanvas.engine).loadImage(unitStats.labels[k])) != null)
                            imageCache.put(unitStats.labels[k], labelImage);
                    }
                }

                // Rebuilt because MapData's field initializer built tableEntries at construction,
                // while every table was still null; this array follows table numbering, not read
                // order.
                mapData.tableEntries = new Object[] {
                    mapData.idTable, mapData.nameTable, mapData.table2, mapData.table3, mapData.table4, mapData.table5, mapData.table6, mapData.table7, 
                    mapData.table8, mapData.table9, mapData.table10, mapData.table11, mapData.table12, mapData.table13, mapData.table14, mapData.table15, 
                    mapData.table16, mapData.table17, mapData.table18, mapData.table19, mapData.table20, mapData.table21, mapData.table22, mapData.table23, 
                    mapData.table24
                };
                // buildIndex reads idTable, so it must run after the tables are in place.
                buildIndex(mapData);
                return results;
            }
            finally
            {
                try
                {
                    dataIn.close();
                    memStream.close();
                }
                catch(IOException ex) { }
            }
        }
        catch(Throwable thrown)
        {
            throw sneakyThrow(thrown);
        }
    }

    // Maps each id in the id table to its {row, column} position.
    private static void buildIndex(MapData mapData)
    {
        // Rows are scanned in order, so a duplicated id keeps the position of its last occurrence.
        Hashtable hashtable = new Hashtable();
        // Starting from 0, the result always has at least one slot; ids must not be negative,
        // since they index the result array.
        int maxId = 0;
        int[][] idGrid = mapData.idTable;
        for(int i = 0; i < idGrid.length; i++)
        {
            for(int k = 0; k < idGrid[i].length; k++)
            {
                if(idGrid[i][k] > maxId)
                    maxId = idGrid[i][k];
                hashtable.put(new Integer(idGrid[i][k]), (new int[] {
                    i, k
                }));
            }

        }

        // Slots for absent ids stay null: ids {0, 3, 7} give eight slots, with 1, 2, 4, 5 and 6
        // empty.
        Object result[] = new Object[maxId + 1];
        Enumeration keys = hashtable.keys();
        while(keys.hasMoreElements())
        {
            Integer current = (Integer)keys.nextElement();
            result[current.intValue()] = hashtable.get(current);
        }

        mapData.indexByValue = result;
    }

    /**
     * Reads size ints in order and logs them comma separated.
     */
    private static int[] readIntArray(DataInputStream dataIn, int size)
        throws IOException
    {
        int result[] = new int[size];
        String dbg = "";
        for(int i = 0; i < result.length; i++)
        {
            result[i] = dataIn.readInt();
            dbg +=  result[i] + ",";
        }
    	TextRenderer.log(dbg);
        return result;
    }

    /**
     * Each element is preceded by a type byte. Only 1, a UTF string, is accepted, and any other
     * tag throws IOException, which ends the whole parse.
     */
    private static Object[] readObjectArray(DataInputStream dataIn, int size)
        throws IOException
    {
        Object result[] = new Object[size];
        String  dbg = "";
        for(int i = 0; i < result.length; i++)
        {
            byte type = dataIn.readByte();
            if(type == 1)
            {
                result[i] = dataIn.readUTF();
                System.out.print(result[i] + ",");
                dbg += result[i] + ",";
            } 
            else
            {
                throw new IOException("Invalid object type " + type);
            }
        }
    	TextRenderer.log(dbg);
        return result;
    }

    /**
     * Fills row 0 completely before row 1, so the stream holds all values of the first row first.
     */
    private static int[][] readIntMatrix(DataInputStream dataIn, int numRows, int numColumns)
        throws IOException
    {
        int result[][] = new int[2][numColumns];
        String dbg = "";
        for(int k = 0; k < result.length; k++)
        {
            dbg += "[";
            for(int l = 0; l < result[k].length; l++)
            {
                result[k][l] = dataIn.readInt();
                dbg += result[k][l] + ",";
            }
            dbg+= "]";
        }
    	TextRenderer.log(dbg);
        return result;
    }

    /**
     * Uses the same row-major layout as readIntMatrix, with a type byte of 1 before every string.
     */
    private static Object[][] readObjectMatrix(DataInputStream dataIn, int numRows, int numColumns)
        throws IOException
    {
        Object result[][] = new Object[2][numColumns];
        String dbg = "";
        for(int row = 0; row < result.length; row++)
        {
            for(int col = 0; col < result[row].length; col++)
            {
                byte type = dataIn.readByte();
                if(type == 1)
                {
                    result[row][col] = dataIn.readUTF();
                    dbg += result[row][col] + ",";
                } 
                else
                {
                    throw new IOException("Invalid object type " + type);
                }
            }

        }
 
    	TextRenderer.log(dbg);
        return result;
    }

    /**
     * Returns exactly size bytes or throws EOFException; a negative size fails at allocation.
     */
    private static byte[] readBytes(DataInputStream dataIn, int size)
        throws IOException
    {
        byte result[] = new byte[size];
        dataIn.readFully(result);
        return result;
    }

    // Rethrows any exception, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
        throws T
    {
        // The unchecked cast to T is erased, so nothing is checked at runtime and the original
        // exception is thrown as is; the RuntimeException return type only lets callers write
        // throw sneakyThrow(...).
        throw (T) thrown;
    }
}
