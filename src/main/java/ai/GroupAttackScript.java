/*
 * Spawns and steers a fixed-size group of side-2 units. After initDelay minus paused time has
 * passed, a spawn round starts every spawnInterval, and fillSlots creates members at anchorPoints.
 * On each execute, if a type-1 unit is engaged in the first half of the unit table, all living
 * members head for it. Otherwise members march to targetPoint, stop within attackRange, and idle
 * ones join the first member in contact. unitSlots, which execute clears and fillSlots refills,
 * holds unit index plus one, with 0 meaning empty. loadCommands must run first to size unitSlots
 * and supply types, points and timers.
 */
package ai;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public final class GroupAttackScript extends ScheduledTask {

    /**
     * Set by constant 2, which also allocates unitSlots of this length.
     */
    private byte groupSize = 0;

    /**
     * Stores unit index plus one so 0 can mean empty; unit 0 is stored as 1.
     */
    private byte[] unitSlots;
    /**
     * Members near the target with no contact, rebuilt each call and later sent to the rally unit.
     */
    private Vector queuedUnits = new Vector();

    // Settings
    private short attackRange;
    /**
     * Delays in milliseconds, converted from the seconds given in loadCommands.
     */
    private long initDelay;
    private long spawnInterval;
    private long stepInterval;
    /**
     * Unit type per slot, indexed by slot, so it needs at least groupSize entries.
     */
    private short[] unitTypes;
    /**
     * x and y where every member is spawned.
     */
    private short[] anchorPoints;
    /**
     * x and y the group marches to.
     */
    private short[] targetPoint;

    // Timers
    private long lastSpawnTime = 0;
    private long lastCheckTime = 0;
    /**
     * Milliseconds tick must accumulate before reporting that execute should run.
     */
    private long checkInterval = 0;
    private long elapsedTick = 0;
    /**
     * Moment of construction; the start delay counts from here.
     */
    private long startTime;

    // State
    private boolean started = false;
    private boolean firstPass = true;
    /**
     * True while a spawn round still has slots to fill.
     */
    private boolean spawnReady = false;
    /**
     * When set, the first pass stops after its first successful spawn and leaves the rest to later
     * passes.
     */
    private boolean stopOnFirst = false;
    /**
     * Slot where later passes resume; reset to 0 at each new spawn round.
     */
    private int scanIndex = 0;

    public GroupAttackScript() {
        this.startTime = System.currentTimeMillis();
    }

    public final void execute(final SkirmishAI skirmish) {
        if (!started) {
            core.TextRenderer.log("$$$$$$$$$$$ (System.currentTimeMillis() - timeStartInit): "
                    + (System.currentTimeMillis()
                    - this.startTime
                    - app.game.GameController.totalPauseTime));
            core.TextRenderer.log("$$$$$$$$$$$ m_timeDelay : " + this.initDelay);
            // Time spent paused, from GameController.totalPauseTime, is subtracted so pauses do
            // not count toward the delay.
            if ((System.currentTimeMillis()
                    - this.startTime
                    - app.game.GameController.totalPauseTime) > this.initDelay) {
                this.started = true;
            }
        }

        if (started) {
            core.TextRenderer.log("$$$ $$$$$$ $$$$$$ checking spawn : "
                    + this.spawnInterval);
            core.TextRenderer.log("(System.currentTimeMillis() - timeCheckLastSpawn) : "
                    + (System.currentTimeMillis() - this.lastSpawnTime));
            // Each interval starts a new round, even if the last one did not finish filling.
            if ((System.currentTimeMillis() - this.lastSpawnTime) > this.spawnInterval) {
                this.spawnReady = true;
                this.scanIndex = 0;
                this.lastSpawnTime = System.currentTimeMillis();
            }

            if (spawnReady) {
                // Within a round, spawning is attempted at most once per stepInterval.
                if ((System.currentTimeMillis() - this.lastCheckTime) > this.stepInterval) {
                    this.lastCheckTime = System.currentTimeMillis();
                    fillSlots();
                }
            }

            // Key 16777225 counts as occupied when isHighByteZero returns false. Its low 8 bits
            // give the type, e.g. 0x0301 & 0xFF = 1, and the first such type-1 unit wins.
            boolean activeContact = false;
            int activeIndex = -1;
            // Look for an engaged unit of type 1 among the first half of the unit table
            final int maxEnemyUnit
                    = actor.GameState.getInstance().getConfig().levels[2] >> 1;

            for (int index = 0; index < maxEnemyUnit; ++index) {
                if (actor.UnitData.isUnitActive(index)) {
                    final short enemyUnitData
                            = actor.UnitData.getUnitShort(index, 16777225);
                    final boolean occupied
                            = !SlotMath.isHighByteZero(enemyUnitData);
                    final short enemyType = (short) (enemyUnitData & 0xFF);
                    if (occupied) {
                        if (enemyType == 1) {
                            activeIndex = index;
                            activeContact = true;
                            break;
                        }
                    }
                }
            }
            if (activeContact) {
                core.TextRenderer.log("group is engaged.");
                core.TextRenderer.log("moving all units to attack first cc enemy.");

                final short targetX = actor.UnitData.getUnitShort(activeIndex, 16777228);
                final short targetY = actor.UnitData.getUnitShort(activeIndex, 16777229);

                // A member moves only if it is farther than 120 from the target on either axis and
                // key 16777230 reads -1; otherwise it is stopped.
                for (int u = 0; u < this.groupSize; ++u) {
                    if (this.unitSlots[u] > 0) {
                        final byte unitId = (byte) (this.unitSlots[u] - 1);
                        if (actor.UnitData.isUnitActive(unitId)) {
                            if (!isNear(
                                    actor.UnitData.getUnitShort(unitId, 16777228),
                                    actor.UnitData.getUnitShort(unitId, 16777229), targetX, targetY, 120)
                                    && actor.UnitData.getUnitShort(unitId, 16777230)
                                            == -1) {
                                moveUnit(unitId, actor.UnitData.getUnitShort(unitId, 16777228),
                                        actor.UnitData.getUnitShort(unitId, 16777229), targetX, targetY, false);
                            } else {
                                MoveController.getInstance();
                                MoveController.stopUnit(unitId);
                            }
                        }
                    }
                }
                return;
            }
            activeContact = false;
            queuedUnits.removeAllElements();
            byte rallyUnit = -1;
            // Members move to targetPoint until within attackRange. Dead members have their slot
            // cleared to 0 so fillSlots respawns them.
            for (int u = 0; u < this.unitSlots.length; ++u) {
                if (this.unitSlots[u] > 0) {
                    final byte unitId = (byte) (this.unitSlots[u] - 1);
                    if (actor.UnitData.isUnitActive(unitId)) {
                        if (!isNear(
                                actor.UnitData.getUnitShort(unitId, 16777228),
                                actor.UnitData.getUnitShort(unitId, 16777229),
                                this.targetPoint[0], this.targetPoint[1], this.attackRange)
                                && actor.UnitData.getUnitShort(unitId, 16777230)
                                        == -1) {
                            moveUnit(unitId,
                                    actor.UnitData.getUnitShort(unitId, 16777228),
                                    actor.UnitData.getUnitShort(unitId, 16777229),
                                    this.targetPoint[0], this.targetPoint[1], false);
                        } else {
                            MoveController.getInstance();
                            MoveController.stopUnit(unitId);
                            final short enemyUnitData
                                    = actor.UnitData.getUnitShort(unitId, 16777225);
                            // Here contact means the value is not -1, a different test from the
                            // engaged scan above.
                            final boolean occupied = enemyUnitData != -1;
                            if (occupied) {
                                activeContact = true;
                                // The first member in contact becomes the rally point for the idle
                                // ones.
                                if (rallyUnit == -1) {
                                    rallyUnit = unitId;
                                }
                            } else {
                                queuedUnits.addElement(new java.lang.Byte(unitId));
                            }
                        }
                    } else {
                        this.unitSlots[u] = 0;
                    }
                }
            }

            if (activeContact) {
                core.TextRenderer.log("group is engaged.");
                final short targetX = actor.UnitData.getUnitShort(rallyUnit, 16777228);
                final short targetY = actor.UnitData.getUnitShort(rallyUnit, 16777229);
                // Idle members are moved only while both they and the rally unit are active.
                for (int q = 0; q < queuedUnits.size(); q++) {
                    final byte unitId = ((java.lang.Byte) this.queuedUnits.elementAt(q)).byteValue();
                    if (actor.UnitData.isUnitActive(rallyUnit)
                            && actor.UnitData.isUnitActive(unitId)) {
                        if (!isNear(
                                actor.UnitData.getUnitShort(unitId, 16777228),
                                actor.UnitData.getUnitShort(unitId, 16777229), targetX, targetY, this.attackRange)
                                && actor.UnitData.getUnitShort(unitId, 16777230)
                                        == -1) {
                            moveUnit(unitId, actor.UnitData.getUnitShort(unitId, 16777228),
                                    actor.UnitData.getUnitShort(unitId, 16777229), targetX, targetY, true);
                        } else {
                            MoveController.getInstance();
                            MoveController.stopUnit(unitId);
                        }
                    }
                }
                return;
            }
        }
    }

    private void fillSlots() {
        // First pass spawns the whole group at once; later passes fill one empty or dead slot per call
        if (this.firstPass) {
            this.firstPass = false;

            // u is declared outside the loop so it shows afterward whether the loop ran to the
            // end. Slots whose spawn failed stay 0 and are retried in a later round.
            int u;
            for (u = 0; u < this.groupSize; ++u) {
                final byte unitIdx
                        = (byte) actor.UnitData.spawnUnit(
                                this.unitTypes[u],
                                (short) 2,
                                this.anchorPoints[0],
                                this.anchorPoints[1],
                                true, true);
                if (unitIdx != -1) {
                    this.unitSlots[u] = (byte) (unitIdx + 1);
                    if (this.stopOnFirst) {
                        break;
                    }
                }
            }
            // With stopOnFirst, a break leaves u below groupSize and spawnReady true, so the next
            // step goes to the incremental branch. E.g. groupSize 4 with a first success at slot 0
            // gives u = 0.
            if (u == this.groupSize) {
                this.spawnReady = false;
                return;
            } else {
                this.spawnReady = true;
            }
        } else {
            // An empty slot, or one whose unit is no longer active, is respawned. A success
            // advances scanIndex and ends the call, so one spawn happens per step.
            while (this.scanIndex < this.groupSize) {
                if (this.unitSlots[this.scanIndex] == 0) {
                    final byte unitIdx
                            = (byte) actor.UnitData.spawnUnit(
                                    this.unitTypes[this.scanIndex],
                                    (short) 2,
                                    this.anchorPoints[0],
                                    this.anchorPoints[1],
                                    true, true);
                    if (unitIdx != -1) {
                        this.unitSlots[this.scanIndex] = (byte) (unitIdx + 1);
                        this.scanIndex++;
                        break;
                    }
                } else if (this.unitSlots[this.scanIndex] > 0) {
                    final byte unitId = (byte) (this.unitSlots[this.scanIndex] - 1);
                    if (!actor.UnitData.isUnitActive(unitId)) {
                        final byte unitIdx
                                = (byte) actor.UnitData.spawnUnit(
                                        this.unitTypes[this.scanIndex],
                                        (short) 2,
                                        this.anchorPoints[0],
                                        this.anchorPoints[1],
                                        true, true);
                        if (unitIdx != -1) {
                            this.unitSlots[this.scanIndex] = (byte) (unitIdx + 1);
                            this.scanIndex++;
                            break;
                        }
                    }
                }
                // Reached when a slot is live or its spawn failed; a failed slot is skipped until
                // the next round.
                this.scanIndex++;
            }
            // The round ends only after every slot has been scanned.
            if (this.scanIndex == this.groupSize) {
                this.spawnReady = false;
            }
        }
    }

    /**
     * Nothing is issued when the unit is already within 15 of the destination on both axes.
     * Both branches send the same move; its route check finds the way.
     */
    private static void moveUnit(final byte unitId,
            final short fromX, final short fromY, final short toX, final short toY,
            final boolean absolute) {
        if (absolute) {
            if ((Math.abs(actor.UnitData.getUnitShort(unitId, 16777218) - toX) >= 16)
                    || (Math.abs(actor.UnitData.getUnitShort(unitId, 16777219) - toY) >= 16)) {
                MoveController.getInstance().queueMove(
                        unitId, fromX, fromY, toX, toY, false);
            }
        } else {
            if ((Math.abs(actor.UnitData.getUnitShort(unitId, 16777218) - toX) >= 16)
                    || (Math.abs(actor.UnitData.getUnitShort(unitId, 16777219) - toY) >= 16)) {
                core.TextRenderer.log("Issusing a pathfind to ("
                        + toX + ", " + toY + ")");
                MoveController.getInstance().queueMove(
                        unitId, fromX, fromY, toX, toY, false);
            }
        }
    }

    /**
     * The square is inclusive on all sides; centre 100 with range 120 accepts x from -20 to 220.
     */
    private static boolean isNear(final int x, final int y,
            final int centerX, final int centerY, final int range) {
        if (x >= (centerX - range)
                && x <= (centerX + range)
                && y >= (centerY - range)
                && y <= (centerY + range)) {
            return true;
        }
        return false;
    }

    public final void loadCommands(final byte[][] pages, final SkirmishAI skirmish) {
        // Pages whose first byte is 1 set constants and are dropped, while the rest keep their
        // order in pageData. Constants 1 and 3 read and discard one byte.
        final Vector commands = new Vector();

        for (int p = 0; p < pages.length; ++p) {
            final ByteArrayInputStream bais = new ByteArrayInputStream(pages[p]);
            final DataInputStream dis = new DataInputStream(bais);

            final byte cmd = SkirmishAI.readByteOrDefault(dis);
            switch (cmd) {
                case 1: {
                    final byte arg = SkirmishAI.readByteOrDefault(dis);
                    core.TextRenderer.log("CMD_DEFINE_CONST: " + arg);
                    switch (arg) {
                        case 1:
                            SkirmishAI.readByteOrDefault(dis);
                            break;
                        case 2:
                            this.groupSize = SkirmishAI.readByteOrDefault(dis);
                            this.unitSlots = new byte[this.groupSize];
                            break;
                        case 3:
                            SkirmishAI.readByteOrDefault(dis);
                            break;
                        case 4:
                            this.unitTypes = SkirmishAI.readShortArray(dis);
                            break;
                        case 5:
                            this.anchorPoints = SkirmishAI.readShortArray(dis);
                            break;
                        case 6:
                            // Seconds become milliseconds, e.g. 5 gives 5000.
                            this.spawnInterval = SkirmishAI.readShortOrDefault(dis) * 1000;
                            break;
                        case 7:
                            this.targetPoint = SkirmishAI.readShortArray(dis);
                            break;
                        case 8:
                            this.attackRange = SkirmishAI.readShortOrDefault(dis);
                            break;
                        case 9:
                            this.initDelay = 1000 * SkirmishAI.readShortOrDefault(dis);
                            break;
                        case 10:
                            this.stepInterval = 1000 * SkirmishAI.readShortOrDefault(dis);
                            break;
                        case 11:
                            if (SkirmishAI.readByteOrDefault(dis) == 0x1) {
                                this.stopOnFirst = true;
                            } else {
                                this.stopOnFirst = false;
                            }
                            // no break: checkInterval is read as well
                        case 12:
                            this.checkInterval = SkirmishAI.readShortOrDefault(dis) * 1000;
                            break;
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

    public final boolean tick(final long deltaTime) {
        // With deltas of 500 and checkInterval 2000, the fifth call sees 2500 and returns true,
        // then the count restarts at 0. With checkInterval 0, any positive delta returns true.
        this.elapsedTick += deltaTime;

        if (this.elapsedTick > this.checkInterval) {
            this.elapsedTick = 0;
            core.TextRenderer.log("isTimeToExecute!!!!!!!!");
            return true;
        }

        return false;
    }

}
