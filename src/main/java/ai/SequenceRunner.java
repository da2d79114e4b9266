/*
 * Drives a scripted unit group from byte pages. loadCommands stores the settings and keeps the
 * command pages, and tick reports when dwellTime has elapsed. Each execute call then does three
 * things. It respawns missing group members every captureInterval. If a member has a target, the
 * others gather on it. Otherwise, the next free step of a control-point sequence is captured, and
 * the next command page is read. commandType, sequence, sequenceIndex, readingCommands and
 * pageIndex carry this state from one call to the next.
 */
package ai;

import actor.MapView;
import actor.TileAccess;
import actor.UnitData;
import app.game.GameController;
import core.TextRenderer;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public final class SequenceRunner extends ScheduledTask
{
    public SequenceRunner()
    {
        firstRun = true;
        lastRunTime = 0L;
        dwellTime = 0L;
        elapsed = 0L;
        lastScanEmpty = false;
        startTime = System.currentTimeMillis();
        ready = false;
        readingCommands = true;
        minDistance = 110;
        unitCount = 0;
        pendingEntries = new Vector();
    }

    public final void execute(SkirmishAI skirmish)
    {
        // ready latches true once the unpaused time since construction exceeds maxWait, and it is
        // never reset.
        if(!ready && System.currentTimeMillis() - startTime - GameController.totalPauseTime > maxWait)
            ready = true;
        if(ready)
        {
            TextRenderer.log("$$$ regular run");
            // lastRunTime starts at 0, so the first ready call always passes this gate.
            if(System.currentTimeMillis() - lastRunTime > captureInterval)
            {
                // If the previous scan found no live members, the sequence restarts at its first
                // step.
                if(lastScanEmpty && sequence != null && sequence.length >= 1)
                    sequenceIndex = 0;
                // The first run spawns every entry. Later runs only respawn entries that are empty
                // or whose unit is no longer active.
                if(firstRun)
                {
                    firstRun = false;
                    byte slot;
                    // unitSlots holds slot + 1, so 0 means no unit. A spawn result of -1 leaves
                    // the entry empty to retry on the next interval.
                    for(int i = 0; i < unitCount; i++)
                        if((slot = (byte)UnitData.spawnUnit(unitTypes[i], (short)2, spawnPoint[0], spawnPoint[1], true, true)) != -1)
                            unitSlots[i] = (byte)(slot + 1);

                } else
                {
                    byte slot;
                    for(int j = 0; j < unitCount; j++)
                        if(unitSlots[j] == 0)
                        {
                            if((slot = (byte)UnitData.spawnUnit(unitTypes[j], (short)2, spawnPoint[0], spawnPoint[1], true, true)) != -1)
                                unitSlots[j] = (byte)(slot + 1);
                        } else
                        if(unitSlots[j] > 0 && !UnitData.isUnitActive((byte)(unitSlots[j] - 1)) && (slot = (byte)UnitData.spawnUnit(unitTypes[j], (short)2, spawnPoint[0], spawnPoint[1], true, true)) != -1)
                            unitSlots[j] = (byte)(slot + 1);

                }
                lastScanEmpty = false;
                lastRunTime = System.currentTimeMillis();
            }
            boolean noneAlive = true;
            boolean busy = false;
            // The scan splits live members into busy ones (field 16777225 set) and pending ones.
            // The first busy member becomes the leader. Entries for dead units are cleared to 0 so
            // the next interval respawns them.
            pendingEntries.removeAllElements();
            byte leaderId = -1;
            byte unitId;
            for(int k = 0; k < unitSlots.length; k++)
                if(unitSlots[k] > 0)
                    if(UnitData.isUnitActive(unitId = (byte)(unitSlots[k] - 1)))
                    {
                        if(UnitData.getUnitShort(unitId, 16777225) != -1)
                        {
                            busy = true;
                            if(leaderId == -1)
                                leaderId = unitId;
                        } else
                        {
                            pendingEntries.addElement(new Byte(unitId));
                        }
                        noneAlive = false;
                    } else
                    {
                        unitSlots[k] = 0;
                    }

            lastScanEmpty = noneAlive;
            // While any member is busy, pending members within minDistance of the leader, or with
            // field 16777230 set, are stopped, and the others are sent to the leader. The return
            // skips both the sequence and command reading for this call.
            if(busy)
            {
                short dx = UnitData.getUnitShort(leaderId, 16777228);
                short dy = UnitData.getUnitShort(leaderId, 16777229);
                for(int l = 0; l < pendingEntries.size(); l++)
                {
                    byte pendingId = ((Byte)pendingEntries.elementAt(l)).byteValue();
                    if(UnitData.isUnitActive(leaderId) && UnitData.isUnitActive(pendingId))
                        if(isInRange(UnitData.getUnitShort(pendingId, 16777228), UnitData.getUnitShort(pendingId, 16777229), dx, dy, minDistance) || UnitData.getUnitShort(pendingId, 16777230) != -1)
                        {
                            MoveController.getInstance();
                            MoveController.stopUnit(pendingId);
                        } else
                        {
                            sendMove(pendingId, UnitData.getUnitShort(pendingId, 16777228), UnitData.getUnitShort(pendingId, 16777229), dx, dy, true);
                        }
                }

                return;
            }
            // The sequence is only worked while commandType is 9 or 10. commandType starts at 0,
            // so nothing happens here before a start command is read.
            sequenceCheck:
            if(pageIndex < pageData.length)
            {
                boolean allFull = false;
                switch(commandType)
                {
                case 9: // '\t'
                    break;

                case 10: // '\n'
                    allFull = true;
                    break;

                default:
                    // other commands skip the capture sequence
                    break sequenceCheck;
                }
                // Command 10 looks for steps in state 6 or 2, and command 9 for steps in any state
                // other than 7 or 3. The loop stops at the first step that matches.
                boolean notFullOrMixed = true;
                for(int step = 0; step < sequence.length; step++)
                {
                    byte controlPoint = sequence[step];
                    short state = TileAccess.readTileField(controlPoint + 2, 2);
                    if((!allFull || state == 6 || state == 2) && (allFull || state != 7 && state != 3))
                    {
                        notFullOrMixed = false;
                        break;
                    }
                }

                // When some step matches, only the current step is examined. If it matches,
                // pending members are sent to its checkpoint. If not, the index advances and
                // wraps, so with length 3, index 2 goes to 0.
                if(!notFullOrMixed)
                {
                    if(sequenceIndex > -1 && sequenceIndex < sequence.length)
                    {
                        byte controlPoint = sequence[sequenceIndex];
                        int tileIndex = controlPoint;
                        // Tile fields for a control point sit at index + 2, while checkpointX and
                        // checkpointY use the control-point index itself.
                        tileIndex += 2;
                        short state;
                        if(allFull && ((state = TileAccess.readTileField(tileIndex, 2)) == 6 || state == 2) || !allFull && ((state = TileAccess.readTileField(tileIndex, 2)) != 7 && state != 3))
                        {
                            short dx = (short)MapView.getInstance().checkpointX[controlPoint];
                            short dy = (short)MapView.getInstance().checkpointY[controlPoint];
                            TextRenderer.log("all good. moving to cp");
                            for(int j1 = 0; j1 < pendingEntries.size(); j1++)
                            {
                                byte pendingId = ((Byte)pendingEntries.elementAt(j1)).byteValue();
                                // Members within a 40-unit box of the checkpoint, or with field
                                // 16777230 set, are stopped instead of moved.
                                if(isInRange(UnitData.getUnitShort(pendingId, 16777228), UnitData.getUnitShort(pendingId, 16777229), dx, dy, 40) || UnitData.getUnitShort(pendingId, 16777230) != -1)
                                {
                                    MoveController.getInstance();
                                    MoveController.stopUnit(pendingId);
                                } else
                                {
                                    sendMove(pendingId, UnitData.getUnitShort(pendingId, 16777228), UnitData.getUnitShort(pendingId, 16777229), dx, dy, true);
                                }
                            }

                        } else
                        {
                            int length;
                            if((length = sequence.length) > 0)
                                if(sequenceIndex + 1 < length)
                                    sequenceIndex++;
                                else
                                    sequenceIndex = 0;
                        }
                    } else
                    if(sequence.length >= 1)
                        sequenceIndex = 0;
                    else
                        sequenceIndex = -1;
                }
            }
            // Command 8 loads a sequence and advances pageIndex, so the next call reads the
            // following page. Commands 9 and 10 stop reading and leave pageIndex on that page. An
            // unknown command leaves pageIndex unchanged, so the same page is read again on each
            // call.
            if(readingCommands && pageIndex < pageData.length)
            {
                ByteArrayInputStream input = new ByteArrayInputStream(pageData[pageIndex]);
                DataInputStream data = new DataInputStream(input);
                switch(commandType = SkirmishAI.readByteOrDefault(data))
                {
                default:
                    TextRenderer.log("Unrecognized commands");
                    break;

                case 8: // '\b'
                    TextRenderer.log("CMD_SET_CAPTURE_CP_SEQUENCE");
                    sequence = SkirmishAI.readAllBytes(data);
                    if(sequence.length >= 1)
                        sequenceIndex = 0;
                    else
                        sequenceIndex = -1;
                    readingCommands = true;
                    pageIndex++;
                    break;

                case 9: // '\t'
                case 10: // '\n'
                    TextRenderer.log("CMD_START_CAPTURING");
                    readingCommands = false;
                    break;
                }
            }
        }
    }

    /**
     * A move is queued only when the unit's fields 16777218 and 16777219 differ from the
     * destination by at least 16 on either axis. Closer units are left as they are.
     */
    private static void sendMove(byte unitId, short fromX, short fromY, short toX, short toY, boolean flag)
    {
        if(Math.abs(UnitData.getUnitShort(unitId, 16777218) - toX) >= 16 || Math.abs(UnitData.getUnitShort(unitId, 16777219) - toY) >= 16)
        {
            MoveController.getInstance().queueMove(unitId, fromX, fromY, toX, toY, false);
        }
    }
    /**
     * Tests an inclusive square box rather than a circle. With centre (100, 100) and range 40, the
     * point (140, 60) is inside.
     */
    private static boolean isInRange(int x, int y, int centerX, int centerY, int range)
    {
        if(x >= centerX - range && x <= centerX + range && y >= centerY - range && y <= centerY + range)
            return true;
        else
            return false;
    }
    /**
     * Returns true once the accumulated time is strictly greater than dwellTime, then restarts the
     * count. With dwellTime 2000 and steps of 500, the fifth call returns true.
     */
    public final boolean tick(long millis)
    {
        elapsed += millis;
        if(elapsed > dwellTime)
        {
            elapsed = 0L;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Pages that start with byte 1 are settings and everything else is kept in order as command
     * pages. Durations are given in seconds and stored in ms, so 5 becomes 5000. execute needs
     * unitSlots, unitTypes (one per unit) and both spawnPoint entries to have been set here.
     */
    public final void loadCommands(byte pages[][], SkirmishAI skirmish)
    {
        Vector commands = new Vector();
        for(int i = 0; i < pages.length; i++)
        {
            ByteArrayInputStream input = new ByteArrayInputStream(pages[i]);
            DataInputStream data;
            // The leading byte is consumed in both cases, but the whole page, including that byte,
            // is kept for the command list.
            if(SkirmishAI.readByteOrDefault(data = new DataInputStream(input)) == 1)
            {
                switch(SkirmishAI.readByteOrDefault(data))
                {
                default:
                    break;

                case 1: // '\001'
                    unitCount = SkirmishAI.readByteOrDefault(data);
                    // unitSlots is sized here, so setting 1 must come before execute runs. Setting
                    // 2 reads a byte and discards it.
                    unitSlots = new byte[unitCount];
                    break;

                case 3: // '\003'
                    unitTypes = SkirmishAI.readShortArray(data);
                    break;

                case 4: // '\004'
                    spawnPoint = SkirmishAI.readShortArray(data);
                    break;

                case 5: // '\005'
                    captureInterval = SkirmishAI.readShortOrDefault(data) * 1000;
                    break;

                case 6: // '\006'
                    maxWait = SkirmishAI.readShortOrDefault(data) * 1000;
                    break;

                case 2: // '\002'
                    SkirmishAI.readByteOrDefault(data);
                    break;

                case 7: // '\007'
                    dwellTime = SkirmishAI.readShortOrDefault(data) * 1000;
                    break;
                }
            } else
            {
                commands.addElement(pages[i]);
            }
        }

        pageData = new byte[commands.size()][];
        // Command pages keep their original order without the settings pages. pageIndex is not
        // reset here.
        commands.copyInto(pageData);
    }

    private boolean firstRun;
    private long lastRunTime;
    private long dwellTime;
    private long elapsed;
    private boolean lastScanEmpty;
    /**
     * Each entry holds a slot + 1, and 0 means the entry has no unit.
     */
    private byte unitSlots[];
    private short unitTypes[];
    private short spawnPoint[];
    private long captureInterval;
    private byte unitCount;
    private long startTime;
    private long maxWait;
    private boolean ready;
    private boolean readingCommands;
    private Vector pendingEntries;
    private byte sequence[];
    private byte commandType;
    /**
     * -1 means the loaded sequence has no steps.
     */
    private byte sequenceIndex;
    private short minDistance;
}
