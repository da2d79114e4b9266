/*
 * Drives player 2's economy and army build requests each time execute runs. Every 3000 ms of
 * accumulated time it checks a steam-scaled damage threshold. It hands free units to waiting
 * capture and group scripts and queues crisis builds while compareAirPower(1, 2) holds. It also
 * raises iron and steam requests when income lags its tables, then steps through scripted command
 * pages. loadCommands must run before execute, because it fills crisisArmySequence, both resource
 * tables and the pages that execute walks with pageIndex. Most branches return right after queuing
 * a request, so later steps only run on calls where earlier ones queued nothing.
 */
package ai;

import actor.GameState;
import actor.TileAccess;
import actor.UnitData;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public final class EconomyScript extends ScheduledTask implements TurnController.Listener {

    /**
     * Set by constant 1 in loadCommands.
     */
    private byte expectedRcUnits = 0;
    /**
     * Build data cycled by crisisIndex while compareAirPower(1, 2) is true; must be loaded before
     * execute reaches that branch, since its length is read there.
     */
    private byte[] crisisArmySequence = null;

    /**
     * Read as pairs: entry ironLevel is an income threshold and entry ironLevel + levelOffset is a
     * time in units of 1024 ms. With {5, 30, 8, 60}, once ironElapsed passes 30 << 10 = 30720, an
     * income of 5 or less queues event 3 data 6, while a higher income moves ironLevel to 2, the
     * 8/60 pair.
     */
    private short[] ironResource = null;
    private short[] steamResource = null;

    /**
     * Distance between threshold pairs in the resource tables; a level only advances while level +
     * resourceStep stays below the table length, so the last pair is kept once reached.
     */
    private short resourceStep = 2;
    private short reserved = 0;

    /**
     * Offset from a threshold entry to its time entry within a pair.
     */
    private short levelOffset = 1;
    /**
     * Next position in crisisArmySequence; reset to 0 whenever the air-power check fails or the
     * index passes the end.
     */
    private short crisisIndex = 0;
    /**
     * Time accumulated while the build-sequence page runs; reset when a sequence is set or
     * finished.
     */
    private int elapsedTime = 0;
    /**
     * Budget from the build-sequence page, in units of 1024 ms, e.g. 30 gives 30720.
     */
    private int elapsedBudget = 0;
    /**
     * Next entry of armyParams to build.
     */
    private short armyIndex = 0;
    private byte[] armyParams = null;
    /**
     * Both clocks grow by every execute call's elapsed time and are never reset in this class, so
     * once a pair's time passes, that check repeats on every call.
     */
    private long ironElapsed = 0;
    private long steamElapsed = 0;
    private short ironLevel = 0;
    private short steamLevel = 0;
    /**
     * Indexed by unit type minus 1; findIdleUnit only hands out units whose type maps to a true
     * entry, here types 1, 5 and 9.
     */
    private boolean[] unitAvailable = new boolean[]{
        true, false, false, false,
        true, false, false, false,
        true, false, false, false
    };
    /**
     * Per-unit assignment state within one side's block: 0 free, 1 given to a capture script, 2
     * given to a group script.
     */
    private byte[] unitStatus = null;
    /**
     * Time gathered toward the next 3000 ms damage check.
     */
    private long pendingTime;
    /**
     * Makes the damage-threshold request a one-time event.
     */
    private boolean crisisTriggered = false;

    /**
     * steps must hold a TurnController. With none, controller stays null and the addListener
     * call throws. If several are present, the last one wins.
     */
    public EconomyScript(final Vector steps) {
        TurnController controller = null;
        for (int i = 0; i < steps.size(); i++) {
            if (steps.elementAt(i) instanceof TurnController) {
                controller = (TurnController) steps.elementAt(i);
            }
        }

        controller.addListener(this);

        // The cast applies before the shift, so the size is levels[2] halved, one entry per unit
        // of a side; e.g. 40 gives 20 entries.
        unitStatus = new byte[
                (short) GameState.getInstance().getConfig().levels[2] >> 1];
    }
    // ----------------------------------------------------------------------------------------

    public final void execute(final SkirmishAI skirmish) {
        pendingTime += skirmish.elapsedTime;
        if (pendingTime > 3000) {
            // Resets to 0 rather than subtracting 3000, so any time past the threshold is dropped.
            pendingTime = 0;

            int baseMaxHealth = actor.TileAccess.getBaseMaxHealth(2);

            int steam = actor.GameState.getSteam(2);
            int steamPercent = SlotMath.percentOfProgress(GameState.getInstance().getConfig(),
                    steam);
            // Integer division truncates, e.g. 10 at 45% gives 4.
            int damage = ((baseMaxHealth * steamPercent) / 100);

            // Once the scaled damage reaches the tile field read from (0, 3), slot event 4 with
            // data 8 is queued for player 2, and never again.
            if (!crisisTriggered
                    && damage
                    >= TileAccess.readTileField(
                            0, 3)) {
                crisisTriggered = true;
                SlotMath.assignSlot(2, (byte) 4, (byte) 8);
            }
        }


        // The queue counts as full only when none of player 2's six slots in register 5 is zero;
        // then no other step runs this call.
        boolean rcQueueFull = true;
        int[] buildQueue = (int[]) GameState.getInstance().getDataStore().getRegister(5);

        for (int s = 0; s < 6; ++s) {
            if (buildQueue[SlotMath.slotIndex(2, s)] == 0) {
                rcQueueFull = false;
                break;
            }
        }
        if (rcQueueFull) {
            core.TextRenderer.log("@@@@@@@@@@@@@@@@@@@ Build queue is full!!!!");
            return;
        }
        // Each waiting capture script gets an idle unit marked status 1. When none is idle and no
        // event 1 request is queued, a build of data 1 is requested and the call ends.
        if (skirmish.unitListeners.size() > 0) {
            core.TextRenderer.log("@@@@@@@@@@@@@@@@@@@ Size of dead RC scripts " + skirmish.unitListeners.size());
            for (int u = 0; u < skirmish.unitListeners.size(); u++) {
                final CaptureScript entry = (CaptureScript) skirmish.unitListeners.elementAt(u);
                int rcUnit = findIdleUnit(2);

                if (rcUnit != -1) {
                    core.TextRenderer.log("@@@@@@@@@@@@@@@@@@@@@@@@ Assigning unit ID " + rcUnit + " to RC script " + u);
                    setUnitStatus(rcUnit, (byte) 1);
                    entry.assignSlot((byte) rcUnit);
                } else {
                    if (!SlotMath.containsSlotValue(2, (byte) 1)) {
                        issueCommand(2, (byte) 1, (byte) 1);
                        return;
                    }
                }
            }
        }

        // Only the first waiting group script is served, with at most one unassigned unit per
        // call, marked status 2.
        if (skirmish.groupListeners.size() > 0) {
            core.TextRenderer.log("@@@@@@@@@@@@@@@@@@@ Size of dead Army scripts " + skirmish.groupListeners.size());
            if (skirmish.groupListeners != null && skirmish.groupListeners.size() > 0) {
                final ScriptedStrategy entry = (ScriptedStrategy) skirmish.groupListeners.elementAt(0);
                int rcUnit = findUnassignedUnit(2);
                if (rcUnit != -1) {
                    core.TextRenderer.log("@@@@@@@@@@@@@@@@@@@@@@@@ Assigning unit ID " + rcUnit + " to Army script " + entry.groupId);
                    setUnitStatus(rcUnit, (byte) 2);
                    entry.units.addElement(new ShortValue((byte) rcUnit, (byte) 0, entry.groupId));
                }
            }

        }

        // While the air-power check holds, one crisis build is queued per call whenever the group
        // has room and no event 1 request is pending.
        if (SkirmishAI.compareAirPower(1, 2)) {
            if (this.crisisIndex >= this.crisisArmySequence.length) {
                this.crisisIndex = 0;
            }

            if (!isGroupFull(2) && !SlotMath.containsSlotValue(2, (byte) 1)) {
                issueCommand(2, (byte) 1, crisisArmySequence[this.crisisIndex]);
                this.crisisIndex++;
                return;
            }
        } else {
            this.crisisIndex = 0;
        }

        // Iron is checked before steam, so a pending iron request returns before steam is looked
        // at.
        this.ironElapsed += skirmish.elapsedTime;
        this.steamElapsed += skirmish.elapsedTime;
        if (this.ironElapsed > this.ironResource[this.ironLevel + this.levelOffset] << 10) {
            if (GameState.getIronIncome(2) <= this.ironResource[this.ironLevel]) {
                if (!SlotMath.containsSlotValue(2, (byte) 3)) {
                    issueCommand(2, (byte) 3, (byte) 6);
                    return;
                }
            } else {
                if (this.ironLevel + this.resourceStep < this.ironResource.length) {
                    this.ironLevel += this.resourceStep;
                }
            }
        }
        // Same threshold-pair scheme as iron, using steamLevel into steamResource and queuing
        // event 3 with data 7.
        if (this.ironElapsed > this.steamResource[this.steamLevel + this.levelOffset] << 10) {
            if (GameState.getSteamIncome(2) <= this.steamResource[this.steamLevel]) {
                if (!SlotMath.containsSlotValue(2, (byte) 3)) {
                    issueCommand(2, (byte) 3, (byte) 7);
                    return;
                }
            } else {
                if (this.steamLevel + this.resourceStep < this.steamResource.length) {
                    this.steamLevel += this.resourceStep;
                }
            }
        }
        // Pages that were not constants in loadCommands are run in order, one command per call,
        // and pageIndex only moves as each case decides.
        if (this.pageIndex < this.pageData.length) {
            final ByteArrayInputStream bais = new ByteArrayInputStream(this.pageData[this.pageIndex]);
            final DataInputStream dis = new DataInputStream(bais);

            final byte cmd = SkirmishAI.readByteOrDefault(dis);
            switch (cmd) {
                // Stepping back makes the previous page run again on the next call.
                case 2: {
                    core.TextRenderer.log("CMD_REPEAT_LAST_INSTR");
                    this.pageIndex--;
                    return;
                }
                case 3: {
                    core.TextRenderer.log("CMD_LOOP");
                    this.pageIndex++;
                    return;
                }
                case 4: {
                    core.TextRenderer.log("CMD_PAUSE");
                    this.pageIndex++;
                    return;
                }
                // The rest of the page after the short becomes armyParams, the list the
                // start-building page works through.
                case 5: {
                    core.TextRenderer.log("CMD_SET_BUILD_SEQUENCE");
                    this.elapsedTime = 0;
                    this.elapsedBudget = SkirmishAI.readShortOrDefault(dis) << 10;
                    this.armyParams = SkirmishAI.readAllBytes(dis);
                    core.TextRenderer.log("$$$$$$$ Elapsed Time " + this.elapsedBudget);
                    for (int i = 0; i < this.armyParams.length; i++) {
                        core.TextRenderer.log("Params are " + this.armyParams[i]);
                    }
                    this.pageIndex++;
                    return;
                }
                // Builds one unit per call from armyParams, mapped by getCounter against player
                // 2's faction. If the group is full or an event 1 request is pending, it breaks
                // without advancing, so the same page retries next call.
                case 6: {
                    core.TextRenderer.log("~~~~~~~~~~~~~~~~ CMD_START_BUILDING");
                    this.elapsedTime += skirmish.elapsedTime;
                    core.TextRenderer.log("Elapsed time " + this.elapsedTime);
                    // Once every parameter is used, the counters reset and the next page follows.
                    if (this.armyIndex >= this.armyParams.length) {
                        this.elapsedTime = 0;
                        this.armyIndex = 0;
                        this.pageIndex++;
                        return;
                    }
                    if (!isGroupFull(2)
                            && !SlotMath.containsSlotValue(2, (byte) 1)) {
                        byte unitToBuild
                                = skirmish.getCounter((byte) actor.GameState.getFaction(2),
                                        this.armyParams[this.armyIndex]);

                        core.TextRenderer.log("%%%%%%%%%%%%% Inserting build request for unit type "
                                + unitToBuild);

                        issueCommand(2, (byte) 1, unitToBuild);
                        this.armyIndex++;
                        return;
                    }
                    break;
                }

                // pageIndex stays put, so an unknown command is logged again on every later call.
                default: {
                    core.TextRenderer.log("Unrecognized commands");
                    break;
                }
            }
        }
    }
    // ----------------------------------------------------------------------------------------

    public final void loadCommands(final byte[][] pages, final SkirmishAI skirmish) {
        // Pages whose first byte is 1 set constants here and are dropped. All others keep their
        // order in pageData for execute to run.
        final Vector commands = new Vector();

        for (int p = 0; p < pages.length; ++p) {
            final ByteArrayInputStream bais = new ByteArrayInputStream(pages[p]);
            final DataInputStream dis = new DataInputStream(bais);

            final byte cmd = SkirmishAI.readByteOrDefault(dis);
            switch (cmd) {
                case 1: {
                    final byte arg = SkirmishAI.readByteOrDefault(dis);
                    switch (arg) {
                        case 2:
                            this.crisisArmySequence = SkirmishAI.readAllBytes(dis);
                            core.TextRenderer.log("m_CrisisArmySequence: ");
                            for (int i = 0; i < this.crisisArmySequence.length; i++) {
                                core.TextRenderer.log(this.crisisArmySequence[i] + "");
                            }
                            break;
                        case 1:
                            this.expectedRcUnits = SkirmishAI.readByteOrDefault(dis);
                            core.TextRenderer.log("m_ExpectedRCUnits: " + this.expectedRcUnits);
                            break;
                        case 3:
                            this.ironResource = SkirmishAI.readShortArray(dis);
                            core.TextRenderer.log("m_IronResource: ");
                            for (int i = 0; i < this.ironResource.length; i++) {
                                core.TextRenderer.log(this.ironResource[i] + "");
                            }
                            // no break: the steam table is read right after the iron table
                        case 4:
                            this.steamResource = SkirmishAI.readShortArray(dis);
                            core.TextRenderer.log("m_SteamResource: ");
                            for (int i = 0; i < this.steamResource.length; i++) {
                                core.TextRenderer.log(this.steamResource[i] + "");
                            }
                            break;
                        // Sets the period of scheduler entry 0 from the page's short.
                        case 5: {
                            SkirmishAI.setPeriod((short) 0, SkirmishAI.readShortOrDefault(dis));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }

                default: {
                    commands.addElement(pages[p]);
                    break;
                }
            }
        }

        this.pageData = new byte[commands.size()][];
        commands.copyInto(this.pageData);
    }
    // ----------------------------------------------------------------------------------------

    public final boolean tick(final long elapsedTime) {
        // Returns true on every call.
        return true;
    }
    // ----------------------------------------------------------------------------------------

    public final void onEvent(final short id, final Object data) {
        if (id == 1) {
            core.TextRenderer.log("Units is spawn!!!");
        } else if (id == 3) {
            core.TextRenderer.log("Unit upgrade complete!!!");
        } else if (id == 4) {
            // For event 4, data is a byte array whose first element is the dead unit. Only side
            // 2's units are freed, so they can be reassigned.
            final byte deadUnit = ((byte[]) data)[0];
            final short side = UnitData.getUnitShort(deadUnit, 16777220);
            if (side == 2) {
                core.TextRenderer.log("Our Unit " + deadUnit + " has died!!!");
                this.setUnitStatus(deadUnit, (byte) 0);
            } else {
                core.TextRenderer.log("Opponent Unit " + deadUnit + " has died!!!");
            }
        }
    }
    // ----------------------------------------------------------------------------------------

    private static void issueCommand(final int playerId,
            final byte event,
            final byte data) {
        // Event 1 requests a unit build when data is at most getBaseLevel(playerId). Otherwise it
        // requests event 2 with data 5, unless such a request is already queued. All requests go
        // to player 2's slots.
        if (event == 1) {
            if (data <= TurnController.getBaseLevel(playerId)) {
                core.TextRenderer.log("@@@@@@@@@@@@@@@@ Insert Unit build request");
                SlotMath.assignSlot(2, (byte) 1, data);
            } else {
                if (!SlotMath.containsSlotValue(2, (byte) 2)) {
                    core.TextRenderer.log("@@@@@@@@@@@@@@@@ Insert Unit upgrade build request");
                    SlotMath.assignSlot(2, (byte) 2, (byte) 5);
                }
            }
        } else {
            SlotMath.assignSlot(2, event, data);
        }
    }

    /**
     * The slot is the unit index minus its side's block start, with the side read from the unit
     * itself. With levels[2] = 40, blocks hold 20, so unit 23 on side 2 maps to 23 - 20 = 3.
     */
    private void setUnitStatus(final int unit, final byte data) {
        final int unitSlots = GameState.getInstance().getConfig().levels[2];
        final int side = UnitData.getUnitShort(unit, 16777220);
        final int blockSize = (short) unitSlots >> 1;
        final int playerBlock = (side - 1) * blockSize;

        unitStatus[unit - playerBlock] = data;
    }

    private byte getUnitStatus(final int unit) {
        final int unitSlots = GameState.getInstance().getConfig().levels[2];
        final int side = UnitData.getUnitShort(unit, 16777220);
        final int blockSize = (short) unitSlots >> 1;
        final int playerBlock = (side - 1) * blockSize;

        return unitStatus[unit - playerBlock];
    }

    /**
     * Scans playerId's block in index order and returns the first active unit with status 0, or
     * -1.
     */
    private int findUnassignedUnit(final int playerId) {
        final int unitnum = (short) GameState.getInstance().getConfig().levels[2] >> 1;
        final int blockStart = unitnum * (playerId - 1);

        for (int u = 0; u < unitnum; ++u) {

            final int unit = u + blockStart;

            if (UnitData.isUnitActive(unit)) {
                if (getUnitStatus(unit) == 0) {
                    return unit;
                }
            }
        }
        core.TextRenderer.log("Cannot find any unassigned unit");
        return -1;
    }

    /**
     * Like findUnassignedUnit, but also requires unitAvailable[type - 1]; a type of 0 or above 12
     * would index outside that array.
     */
    private int findIdleUnit(final int playerId) {
        final int unitnum = (short) GameState.getInstance().getConfig().levels[2] >> 1;
        final int blockStart = unitnum * (playerId - 1);

        for (int u = 0; u < unitnum; ++u) {

            final int unit = u + blockStart;

            if (UnitData.isUnitActive(unit)) {
                final int unitType = UnitData.getUnitShort(unit, 16777221);
                if ((getUnitStatus(unit) == 0)
                        && this.unitAvailable[unitType - 1]) {
                    return unit;
                }
            }
        }
        core.TextRenderer.log("Cannot find any unassigned unit");
        return -1;
    }

    /**
     * Counts active units in the second block whatever playerId is passed; true only when every
     * slot of that block is active.
     */
    private boolean isGroupFull(final int playerId) {
        final int unitnum = (short) GameState.getInstance().getConfig().levels[2] >> 1;

        final int groupNumber = 2;
        final int blockStart = unitnum * (groupNumber - 1);

        int rcCount = 0;
        for (int u = 0; u < unitnum; ++u) {
            final int unit = u + blockStart;
            if (UnitData.isUnitActive(unit)) {
                rcCount++;
            }
        }
        if (rcCount == unitnum) {
            return true;
        }
        return false;
    }

}
