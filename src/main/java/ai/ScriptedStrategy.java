/*
 * Drives one group of units each frame through a fixed priority list. A critical base sends every
 * unit at the enemy base, a global SOS pulls them home, an engagement is fought or retreated from,
 * and a group that another group has claimed is helped. Failing those, an attack alert harasses
 * the enemy base; otherwise detected control points are captured and one page of the loaded script
 * runs. loadScript splits raw entries into settings and command pages and must run before execute
 * gets past its first call, since the holding area, control points and pages come from it. State
 * shared with other groups lives on the SkirmishAI passed in, mainly claimingGroup, globalSos and
 * the base positions.
 */
package ai;

import actor.GameState;
import actor.MapView;
import actor.TileAccess;
import actor.UnitData;
import core.TextRenderer;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public final class ScriptedStrategy extends ScheduledTask {
    /**
     * Counts down by inst.elapsedTime while the hold command waits. A full retreat sets it to
     * 8000, so the next hold command pauses before moving units again. It starts at 0, which means
     * no wait.
     */
    private long holdTimer;
    /**
     * Holds ShortValue entries whose value is a unit id. The Vector is created on the first
     * execute call and pruned of inactive units at the start of each later call.
     */
    public Vector units;

    /**
     * Apart from the first call, it is set only by checkEngagement and cleared only when a retreat
     * finishes or when the engagement-end check passes, so it stays true across frames once set.
     */
    private boolean engaged = false;
    /**
     * Once true, the fight-or-retreat checks are skipped on later frames, and the group keeps
     * retreating until every unit is back within baseRange of home.
     */
    private boolean retreating = false;
    public byte groupId;
    private byte minUnits;      // minimum # of units required to move to the holding area
    /**
     * While the group has fewer units than this, execute registers it as a group listener on the
     * SkirmishAI; at or above it, the group is removed.
     */
    private byte attackThreshold;
    /**
     * Compared against base health as an integer percent, so 25 triggers at one quarter of the
     * full value or less.
     */
    private byte criticalHealth;        // base health level that is considered critical
    private short engageRange;  // region size for engaged conditions
    private short helpRange = 120;      // radius of search area to help a unit in combat
    /**
     * Half-width of the square box around a base position; units inside it count as arrived and
     * are stopped.
     */
    private int baseRange = 120;        // radius around the base

    private short[] holdingArea = null; // x and y coordinates of the holding area

    /**
     * Each id maps to tile index id + 2, the layout in which control points follow the two base
     * tiles.
     */
    private short[] controlPoints = null;       // array of control point ids
    private boolean initialized = false;
    /**
     * Holds -1 until the first engagement; afterwards it keeps the last engaged unit even when
     * engaged is cleared.
     */
    private short engagedUnit = -1;
    /**
     * Reset to -1 at the start of every detectControlPoint call, then set to the first matching
     * control point id.
     */
    private int detectedControlPoint = -1;

    public ScriptedStrategy(byte groupId) { this.groupId = groupId; }

    /**
     * The first call only sets up state and returns, so no orders are given on that frame. On
     * later calls inst.homeBaseX and inst.homeBaseY are the retreat target x and y, and
     * inst.enemyBaseX and inst.enemyBaseY are the attack target x and y.
     */
    public final void execute(SkirmishAI inst) {
        if (!initialized) {
            units = new Vector();
            // Config levels 27 and 28 give the home x and y, and levels 25 and 26 give the enemy
            // base. The holding area and script pages are not set here; they come from loadScript.
            inst.homeBaseX = (short) GameState.getInstance().getConfig().levels[27];
            inst.homeBaseY = (short) GameState.getInstance().getConfig().levels[28];
            inst.enemyBaseX = (short) GameState.getInstance().getConfig().levels[25];
            inst.enemyBaseY = (short) GameState.getInstance().getConfig().levels[26];

            engaged = false;
            initialized = true;
            TextRenderer.log( "Strategy script variables initialized." );
            return;
        }

        // Dead units are removed first, so the threshold and empty checks below count only active
        // units.
        removeDeadUnits();

        // Registration is redone every frame from the current size. With attackThreshold 4, a
        // group of 3 is added and a group of 4 is removed.
        if (units.size() < attackThreshold) {
            inst.addGroupListener(this);
        }
        else {
            inst.removeGroupListener(this);
        }

        // An empty group stops here, after the listener step, so it still gets registered.
        if (units.size() <= 0)
            return;

        // if base health is critical, send all units at the enemy base
        if (((TileAccess.readTileField(0, 3) * 100) / getBaseDefenseValue(false, (byte) 0)) <= criticalHealth) {
            // Health is field 3 of tile 0 times 100, divided by getBaseDefenseValue for tile 0, in
            // integer math. A field of 30 over a value of 120 gives 25, which triggers when
            // criticalHealth is 25 because the test is inclusive. This branch ends the frame.
            TextRenderer.log("** in base health critical **");

            for (int i = 0; i < units.size(); i++) {
                ShortValue nativeUnit = (ShortValue)units.elementAt(i);

                short unitX = UnitData.getUnitShort(nativeUnit.value, 16777228);
                short unitY = UnitData.getUnitShort(nativeUnit.value, 16777229);

                // Units already inside the enemy base box, or whose 16777230 field is not -1, are
                // stopped instead of moved.
                if (!isWithinRange(unitX, unitY, inst.enemyBaseX, inst.enemyBaseY, baseRange) &&
                    (UnitData.getUnitShort(nativeUnit.value, 16777230) == -1)) {
                    TextRenderer.log("### Attacking enemy base, critical health");
                    moveUnit((byte) nativeUnit.value, unitX, unitY, inst.enemyBaseX, inst.enemyBaseY, false);
                }
                else {
                    MoveController.getInstance().stopUnit(nativeUnit.value);
                }
            }
            return;
        }

        // raise the global SOS when the enemy power near the base reaches its defense
        short enemyPower = computeEnemyPower(inst, inst.homeBaseX, inst.homeBaseY, engageRange);
        // Enemy power is summed over the square box of half-width engageRange around the home
        // base.
        TextRenderer.log("## enemyPower " + enemyPower + " getBaseDefensePoints " + getBaseDefense(inst, (byte) 1));

        // This has hysteresis. SOS turns on only when tile field (1, 2) is 1 and the power is at
        // least the defense. It turns off only when the power drops below the defense. In any
        // other case inst.globalSos keeps its previous value, which may have been set by another
        // strategy.
        if (TileAccess.readTileField(1, 2) == 1 && enemyPower >= getBaseDefense(inst, (byte) 1)) {
            inst.globalSos = true;
            TextRenderer.log("## GLOBAL SOS ACTIVATED ##");
        }
        else if (enemyPower < getBaseDefense(inst, (byte) 1)) {
            inst.globalSos = false;
            TextRenderer.log("## GLOBAL SOS DEACTIVATED ## enemyPower " + enemyPower + " getBaseDefensePoints " + getBaseDefense(inst, (byte) 1));
        }

        // SOS overrides every branch below: units outside the home box are sent back, the rest are
        // stopped, and the frame ends.
        if (inst.globalSos) {
            TextRenderer.log("** in globalSOS **");

            for (int i = 0; i < units.size(); i++) {
                ShortValue nativeUnit = (ShortValue)units.elementAt(i);

                short unitX = UnitData.getUnitShort(nativeUnit.value, 16777228);
                short unitY = UnitData.getUnitShort(nativeUnit.value, 16777229);

                if (!isWithinRange(unitX, unitY, inst.homeBaseX, inst.homeBaseY, baseRange)) {
                    TextRenderer.log("### Retreating to base global SOS issused.");
                    moveUnit((byte) nativeUnit.value, unitX, unitY, inst.homeBaseX, inst.homeBaseY, false);
                }
                else {
                    MoveController.getInstance().stopUnit(nativeUnit.value);
                }
            }

            return;
        }

        // check whether any unit is engaged in combat
        checkEngagement(inst);

        // checkEngagement, called just above, makes the first unit whose 16777225 field is not -1
        // the engagedUnit. If none is found, it drops the claim if this group holds it but leaves
        // engaged as it was, so an earlier engagement carries on.
        if (engaged) {
            // decide whether the group keeps fighting or retreats
            TextRenderer.log("** in isEngaged **");
            // A nonzero failedAlone means this group alone fails a commander stat check, so the
            // check is repeated with all units.
            int failedAlone = 0;

            // If no engagement was found this frame, these are the coordinates of the unit stored
            // on an earlier frame.
            short engagedX = UnitData.getUnitShort(engagedUnit, 16777228);
            short engagedY = UnitData.getUnitShort(engagedUnit, 16777229);
            TextRenderer.log("Engaged unit " + engagedUnit + ", x pos " + engagedX + " Engaged y pos " + engagedY);

            // With an enemy in the box, the group alone must meet both commander stats: the power
            // ratio against stat 1 and the engagement ratio against stat 0. With no enemy, only
            // the engagement ratio is checked. Failing either sets failedAlone.
            if (!retreating) {
                // here use the power ration for the area and engagement ratio
                if (isEnemyInRange(engagedX, engagedY, engageRange)) {
                    if (inst.getPowerRatio(units, engagedX, engagedY, engageRange) >=
                        inst.getCommanderStat((byte) 1)) {
                        if (inst.getEngagementRatio(units, engagedX, engagedY, engageRange) >=
                            inst.getCommanderStat((byte) 0)) {
                            retreating = false;
                        }
                        else {
                            failedAlone = 1;
                        }
                    }
                    else {
                        failedAlone = 1;
                    }
                }
                else {
                    if (inst.getEngagementRatio(units, engagedX, engagedY, engageRange) <
                        inst.getCommanderStat((byte) 0)) {
                        failedAlone = 1;
                    }
                }

                // inst.claimingGroup is a claim shared between strategies. -1 means no one holds it.
                // Otherwise it holds the groupId of the group allowed to keep fighting. Here a
                // group takes the claim if it is free, keeps fighting if it owns the claim, and
                // retreats if someone else owns it.
                if (failedAlone != 0) {
                    Vector allUnits = inst.getAllUnits();
                    // A null or empty list of all units forces a retreat, as does failing either
                    // ratio with all units counted.
                    if (allUnits != null && allUnits.size() > 0) {
                        if (isEnemyInRange(engagedX, engagedY, engageRange)) {
                            if (inst.getPowerRatio(allUnits, engagedX, engagedY, engageRange) < inst.getCommanderStat((byte) 1)) {
                                retreating = true;
                            }
                            else if (inst.getEngagementRatio(allUnits, engagedX, engagedY, engageRange) < inst.getCommanderStat((byte) 0)) {
                                retreating = true;
                            }
                            else {
                                if (inst.claimingGroup == -1) {
                                    retreating = false;
                                    inst.claimingGroup = groupId;
                                }
                                else {
                                    if (inst.claimingGroup == groupId) {
                                        retreating = false;
                                    }
                                    else {
                                        retreating = true;
                                    }
                                }
                            }
                        }
                        else {
                            if (inst.getEngagementRatio(allUnits, engagedX, engagedY, engageRange) < inst.getCommanderStat((byte) 0)) {
                                retreating = true;
                            }
                            else {
                                if (inst.claimingGroup == -1) {
                                    retreating = false;
                                    inst.claimingGroup = groupId;
                                }
                                else {
                                    if (inst.claimingGroup == groupId) {
                                        retreating = false;
                                    }
                                    else {
                                        retreating = true;
                                    }
                                }
                            }
                        }
                    }
                    else {
                        retreating = true;
                    }
                }
            }

            if (retreating) {
                // retreat back to the base
                TextRenderer.log("Retreating");

                // Units inside the home box are stopped and counted. When the count reaches the
                // group size, the engagement ends and holdTimer is set to 8000.
                int arrivedCount = 0;
                for (int i = 0; i < units.size(); i++) {
                    ShortValue nativeUnit = (ShortValue)units.elementAt(i);

                    short unitX = UnitData.getUnitShort(nativeUnit.value, 16777228);
                    short unitY = UnitData.getUnitShort(nativeUnit.value, 16777229);

                    if (!isWithinRange(unitX, unitY, inst.homeBaseX, inst.homeBaseY, baseRange)) {
                        TextRenderer.log("##### Retreating to base");
                        moveUnit((byte) nativeUnit.value, unitX, unitY, inst.homeBaseX, inst.homeBaseY, false);
                    }
                    else {
                        MoveController.getInstance().stopUnit(nativeUnit.value);
                        arrivedCount++;
                    }
                }

                // The claim is released on every retreating frame, not only when all units have
                // arrived, so another group can take it at once.
                if (inst.claimingGroup == groupId) {
                    inst.claimingGroup = -1;
                }

                if (arrivedCount >= units.size()) {
                    TextRenderer.log("#### Resetting m_IsEngaged");

                    engaged = false;
                    retreating = false;
                    holdTimer = 8000L;
                }

                return;  // don't do anything further in this frame
            }

            // send the group to the engaged unit
            for (int i = 0; i < units.size(); i++) {
                ShortValue nativeUnit = (ShortValue)units.elementAt(i);

                short unitX = UnitData.getUnitShort(nativeUnit.value, 16777228);
                short unitY = UnitData.getUnitShort(nativeUnit.value, 16777229);

                // Only units outside helpRange of the engaged unit and with a 16777230 field of -1
                // are moved toward it; the rest are stopped.
                if (!isWithinRange(unitX, unitY, engagedX, engagedY, helpRange) && UnitData.getUnitShort(nativeUnit.value, 16777230) == -1) {
                    TextRenderer.log("##### Unit " + nativeUnit.value + " going to engaged unit's help");

                    moveUnit((byte) nativeUnit.value, unitX, unitY, engagedX, engagedY, false);
                }
                else {
                    MoveController.getInstance().stopUnit(nativeUnit.value);
                }
            }

            // Because && binds tighter than ||, the engagement ends when the list is non-null and
            // empty, or when no enemy power is left in the box around the engaged unit.
            if (units != null && units.size() <= 0 || computeEnemyPower(inst, engagedX, engagedY, engageRange) <= 0) {
                engaged = false;
                retreating = false;

                if (inst.claimingGroup == groupId) {
                    inst.claimingGroup = -1;
                }
            }

            return;
        }

        // Another group holds the claim, so this group moves toward that group's position using
        // the square box of half-width engageRange. A position of -1 on either axis gives no
        // orders, and the frame ends either way.
        if (inst.claimingGroup != -1 && inst.claimingGroup != groupId) {
            // help the ally that claimed the engagement
            TextRenderer.log("** in helping ally **");

            short x = inst.getGroupX(inst.claimingGroup);
            short y = inst.getGroupY(inst.claimingGroup);

            if (x != -1 && y != -1) {
                for (int i = 0; i < units.size(); i++) {
                    ShortValue nativeUnit = (ShortValue)units.elementAt(i);

                    short unitX = UnitData.getUnitShort(nativeUnit.value, 16777228);
                    short unitY = UnitData.getUnitShort(nativeUnit.value, 16777229);

                    if (!isWithinRange(unitX, unitY, x, y, engageRange) && UnitData.getUnitShort(nativeUnit.value, 16777230) == -1) {
                        TextRenderer.log("### Helping allies!");
                        moveUnit((byte) nativeUnit.value, unitX, unitY, x, y, false);
                    }
                    else {
                        MoveController.getInstance().stopUnit(nativeUnit.value);
                    }
                }
            }
            return;
        }

        // harass the enemy base
        if (inst.attackAlert) {
            // attackAlert comes from the SkirmishAI. Units outside the enemy base box are sent
            // toward it, and the frame ends here.
            TextRenderer.log("** in attackEnemyBase **");
            for (int i = 0; i < units.size(); i++) {
                ShortValue nativeUnit = (ShortValue)units.elementAt(i);

                short unitX = UnitData.getUnitShort(nativeUnit.value, 16777228);
                short unitY = UnitData.getUnitShort(nativeUnit.value, 16777229);

                if (!isWithinRange(unitX, unitY, inst.enemyBaseX, inst.enemyBaseY, baseRange) &&
                    UnitData.getUnitShort(nativeUnit.value, 16777230) == -1) {
                    TextRenderer.log("### Harrassing enemy base");
                    moveUnit((byte) nativeUnit.value, unitX, unitY, inst.enemyBaseX, inst.enemyBaseY, false);
                }
                else {
                    MoveController.getInstance().stopUnit(nativeUnit.value);
                }
            }

            return;
        }

        // capture detected control points with units in the holding area
        if (detectControlPoint()) {
            TextRenderer.log("** in CPDetectedInHA **");
            // Capturing does not end the frame, so the script page below still runs after capture
            // orders are given.
            captureControlPoints();
        }

        // execute scripts
        TextRenderer.log("** RUNNING SCRIPT **");

        // One page runs per frame, chosen by pageIndex, and once pageIndex reaches the page count
        // no command runs. A page's first byte is its command.
        if (pageIndex < pageData.length) {
            ByteArrayInputStream bais;
            bais = new ByteArrayInputStream(pageData[pageIndex]);
            DataInputStream dis = new DataInputStream(bais);

            byte cmdId = SkirmishAI.readByteOrDefault(dis);
            switch (cmdId) {
                case 2:
                    // Command 2 steps pageIndex back one, so the previous page runs on the next
                    // frame. Pages [7] then [2] keep alternating between the hold command and the
                    // repeat.
                    TextRenderer.log("CMD_REPEAT_LAST_INSTR");
                    --pageIndex;
                    break;
                case 7:
                    // if hold timer > zero still holding, wait ...
                    if (holdTimer > 0) {
                        // While holdTimer is positive, the page is not advanced and is retried
                        // next frame. A timer of 8000 with elapsedTime 1000 waits eight frames and
                        // acts on the ninth.
                        holdTimer -= inst.elapsedTime;
                        break;
                    }
                    else {
                        // With fewer than minUnits units no orders are given, but pageIndex still
                        // advances below.
                        if (units.size() >= minUnits) {
                            for (int i = 0; i < units.size(); i++) {
                                ShortValue nativeUnit = (ShortValue)units.elementAt(i);
                                // do not move units that are already in the holding area
                                if (!isWithinRange(UnitData.getUnitShort(nativeUnit.value, 16777228),
                                                   UnitData.getUnitShort(nativeUnit.value, 16777229),
                                                   holdingArea[0], holdingArea[1], engageRange) && UnitData.getUnitShort(nativeUnit.value, 16777230) == -1) {
                                    moveUnit((byte) nativeUnit.value, UnitData.getUnitShort(nativeUnit.value, 16777228), UnitData.getUnitShort(nativeUnit.value, 16777229), holdingArea[0], holdingArea[1], true);
                                    TextRenderer.log("Moving unit " + nativeUnit.value + " to holding area");
                                }
                                else {
                                    MoveController.getInstance().stopUnit(nativeUnit.value);
                                }
                            }
                        }

                        TextRenderer.log("CMD_MOVE_TO_HOLDING_AREA");
                        ++pageIndex;
                    }
                    break;
                // An unknown command leaves pageIndex unchanged, so the same page is read again
                // every frame.
                default:
                    TextRenderer.log("Unrecognized commands while executing strategy");
            }
        }

        TextRenderer.log("Executing Strategy script...");
    }

    private void removeDeadUnits() {
        ShortValue nativeUnit;
        if (units != null) {
            for (int i = 0; i < units.size(); i++) {
                nativeUnit = (ShortValue)units.elementAt(i);
                if (!UnitData.isUnitActive(nativeUnit.value)) {
                    // The index steps back after each removal because removeElementAt shifts the
                    // next element into the same slot; without this, that element would be
                    // skipped.
                    units.removeElementAt(i);
                    --i;
                }
            }
        }
    }

    /**
     * execute ignores the return value; the effect comes through engaged, engagedUnit and the
     * claim release.
     */
    private boolean checkEngagement(SkirmishAI inst) {
        ShortValue nativeUnit;
        if (units != null) {
            for (int i = 0; i < units.size(); i++) {
                nativeUnit = (ShortValue)units.elementAt(i);
                short target = UnitData.getUnitShort(nativeUnit.value, 16777225);

                if (target != -1) {
                    engaged = true;
                    engagedUnit = nativeUnit.value;
                    TextRenderer.log("## ENGAGED ACTIVATED unit id " + engagedUnit + " ##");
                    return true;
                }
            }
        }

        if (inst.claimingGroup == groupId) {
            inst.claimingGroup = -1;
        }

        return false;
    }

    public final short getEngagedUnit() {
        return engagedUnit;
    }

    /**
     * centerX and centerY are the x and y of the box centre. The loop checks unit ids 0 up to config
     * levels[2] minus 1 and skips own or inactive units.
     */
    private boolean isEnemyInRange(int centerX, int centerY, int range) {
        short max = (short) GameState.getInstance().getConfig().levels[2];

        for (byte u = 0; u < max; ++u) {
            if (isOwnUnit(u))
                continue;

            if (!UnitData.isUnitActive(u))
                continue;

            int ux = UnitData.getUnitShort(u, 16777228);
            int uy = UnitData.getUnitShort(u, 16777229);

            // Only units whose field 21 equals 2 count, and the first match returns true.
            if (isWithinRange(ux, uy, centerX, centerY, range) && UnitData.getUnitShort(u, 21) == 2) {
                return true;
            }
        }

        return false;
    }

    /**
     * Always returns true, whatever millis is.
     */
    public final boolean tick(long millis) { return true; }

    /**
     * States 2, 4 and 6 count as detected, and 4 is the state GameSetup writes when a point is
     * created. Points are tested in loaded order, so an earlier id wins.
     */
    private boolean detectControlPoint() {
        detectedControlPoint = -1;

        // controlPoints must already have been loaded by loadScript setting 4 when this runs.
        for (byte i = 0; i < controlPoints.length; ++i) {
            short c = controlPoints[i];
            short state = TileAccess.readTileField(c + 2, 2);
            if (state == 2 || state == 6 || state == 4) {
                detectedControlPoint = c;
                TextRenderer.log("## CP detected ## " + detectedControlPoint);
                return true;
            }
        }

        return false;
    }

    /**
     * Only units inside the holding area box are used. Each is sent to the detected point's
     * checkpoint unless it is already within 60 of it or its 16777230 field is not -1, in which
     * case it is stopped. Units outside the holding area get no order.
     */
    private void captureControlPoints() {
        for (int i = 0; i < units.size(); i++) {
            ShortValue nativeUnit = (ShortValue)units.elementAt(i);

            short unitX = UnitData.getUnitShort(nativeUnit.value, 16777228);
            short unitY = UnitData.getUnitShort(nativeUnit.value, 16777229);

            if (isWithinRange(unitX, unitY, holdingArea[0], holdingArea[1], engageRange)) {
                if (detectedControlPoint != -1) {
                    if (!isWithinRange(unitX, unitY, MapView.getInstance().checkpointX[detectedControlPoint],
                                       MapView.getInstance().checkpointY[detectedControlPoint], 60) && UnitData.getUnitShort(nativeUnit.value, 16777230) == -1) {
                        TextRenderer.log("### Capturing control points");
                        moveUnit((byte) nativeUnit.value, unitX, unitY, (short) MapView.getInstance().checkpointX[detectedControlPoint], (short) MapView.getInstance().checkpointY[detectedControlPoint], true);
                    }
                    else {
                        MoveController.getInstance().stopUnit(nativeUnit.value);
                    }
                }
            }
        }

        // Logged on every call, whether or not any unit moved.
        TextRenderer.log("## all CPs captured ##");
    }

    /**
     * A move is queued only when the 16777218 or 16777219 value differs from the target by 16 or
     * more. With values (100, 100) and target (110, 120), the y gap of 20 queues it. Both branches
     * make the same queueMove call with false as its last argument; isAggresive only decides
     * whether the pathfind line is logged.
     */
    private static void moveUnit(byte id, short fromX, short fromY, short toX, short toY, boolean isAggresive) {
        if (isAggresive == true) {
            // checking if the target and unit are within the same patch
            if ((Math.abs(UnitData.getUnitShort(id, 16777218) - toX) >= 16) || (Math.abs(UnitData.getUnitShort(id, 16777219) - toY) >= 16)
                ) {
                MoveController.getInstance().queueMove(id, fromX, fromY, toX, toY, false);
            }
        }
        else {
            // checking if the target and unit are within the same patch
            if ((Math.abs(UnitData.getUnitShort(id, 16777218) - toX) >= 16) || (Math.abs(UnitData.getUnitShort(id, 16777219) - toY) >= 16)
                ) {
                TextRenderer.log("Issusing a pathfind to (" + toX + ", " + toY + ")");
                MoveController.getInstance().queueMove(id, fromX, fromY, toX, toY, false);
            }
        }
    }

    /**
     * Adds getGroundDamage for every active enemy unit inside the square box around the centre.
     */
    private short computeEnemyPower(SkirmishAI inst, short centerX, short centerY, short range) {
        short power = 0;
        short max = (short) GameState.getInstance().getConfig().levels[2];

        for (byte u = 0; u < max; ++u) {
            if (isOwnUnit(u)) {
                continue;
            }

            if (!UnitData.isUnitActive(u))
                continue;

            int ux = UnitData.getUnitShort(u, 16777228);
            int uy = UnitData.getUnitShort(u, 16777229);

            if (isWithinRange(ux, uy, centerX, centerY, range)) {
                // Own units were skipped above through isOwnUnit, so only active units of other
                // sides add their ground damage.
                power += inst.getGroundDamage(u);
            }
        }

        return power;
    }

    /**
     * Turns field 3 of tile 1 into an integer percent of getBaseDefenseValue for tile 1 and passes
     * it through inst.getRatio. A field of 60 over 120 gives getRatio(50).
     */
    private short getBaseDefense(SkirmishAI inst, byte isFriendly) {
        return (short) inst.getRatio((((TileAccess.readTileField(1, 3) * 100) /
                                      getBaseDefenseValue(false, (byte) 1))));
    }

    /**
     * The side is read from field 0 of the given tile, and readCellValue for that side's faction
     * gives the full value. This is the same value GameSetup writes into field 3 of each base.
     */
    private static short getBaseDefenseValue(boolean isFriendly, byte player) {
        short side = TileAccess.readTileField(player, 0);
        int faction = GameState.getFaction(side);
        return TileAccess.readCellValue(faction, 0);
    }

    /**
     * A unit counts as this side's own when its 16777220 field equals 2.
     */
    private static boolean isOwnUnit(byte id) {
        return ((UnitData.getUnitShort(id, 16777220) == 2) ?
                true : false);
    }

    /**
     * The box is square and inclusive on every edge. A centre of (100, 100) with range 120 accepts
     * x and y from -20 to 220.
     */
    private static boolean isWithinRange(int x, int y, int centerX, int centerY, int range) {
        return ((x >= centerX - range) && (x <= centerX + range) &&
                (y >= centerY - range) && (y <= centerY + range)) ? true : false;
    }

    /**
     * Entries whose first byte is not 1 are kept in order as command pages; entries starting with
     * 1 are settings selected by their second byte. A script of [1, 1, 5], [7], [2] sets minUnits
     * to 5 and leaves two pages. pageIndex is not reset here.
     */
    public final void loadScript(final byte[][] script, SkirmishAI inst) {
        byte cmdId;

        Vector commands = new Vector();

        for (int i = 0; i < script.length; ++i) {
            ByteArrayInputStream bais;
            bais = new ByteArrayInputStream(script[i]);
            DataInputStream dis = new DataInputStream(bais);

            cmdId = SkirmishAI.readByteOrDefault(dis);
            if (cmdId != 1) {
                commands.addElement(script[i]);
                continue;
            }

            cmdId = SkirmishAI.readByteOrDefault(dis);
            switch (cmdId) {
                case 5:
                    criticalHealth = 25;
                    break;
                case 1:
                    minUnits = SkirmishAI.readByteOrDefault(dis);
                    break;
                case 2:
                    attackThreshold = SkirmishAI.readByteOrDefault(dis);
                    break;
                case 3:
                    holdingArea = SkirmishAI.readShortArray(dis);
                    break;
                case 7:
                    SkirmishAI.setPeriod((short) 2, SkirmishAI.readShortOrDefault(dis));
                    break;
                case 6:
                    engageRange = SkirmishAI.readByteOrDefault(dis);
                    engageRange = 110;
                    break;
                case 4:
                    controlPoints = SkirmishAI.readShortArray(dis);
                    break;
                default:
                    TextRenderer.log("Unrecognized commands while loading script");
            }
        }

        // pageData is replaced by the collected pages, which drops any earlier script.
        pageData = new byte[commands.size()][];
        commands.copyInto(pageData);

        TextRenderer.log("Sctrategy Script Loaded...");
    }
}
