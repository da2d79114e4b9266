/*
 * Drives a group of units through a scripted capture of checkpoints. loadScript takes script pages
 * that start with command 1 as setup, sizing the slot array or setting a period, and keeps the
 * other pages in order as pageData. assignSlot fills empty slots as units arrive. Each execute
 * call first checks that the group is complete. A complete group then runs a priority chain that
 * ends the call at the first branch that applies: global rally, then engagement, then the timed
 * checkpoint loop for command 9. The call ends by reading the next command page. slots stays null
 * until loadScript reads a slot-count entry.
 */
package ai;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

public final class CaptureScript extends ScheduledTask {
  /**
   * Set from a loadScript setup page with subcommand 1, which also allocates slots at this length.
   */
  private byte slotCount = 0;

  // Each slot holds a unit index + 1; 0 marks an empty slot.
  private byte[] slots;
  /**
   * Rebuilt on every complete-group call; it holds the active slot units whose field 16777225 is
   * -1, as Byte objects.
   */
  private Vector queuedUnits = new Vector();
  /**
   * Checkpoint indices from command 8; sequenceIndex points into it and is -1 when it is empty.
   */
  private byte[] sequence;
  private byte sequenceIndex;
  /**
   * The last command byte read; while it stays 9, the first switch in execute runs the capture
   * step on every call.
   */
  private byte command;
  /**
   * Cleared by command 9, which stops further page reads, so the capture step owns later calls.
   */
  private boolean readingCommands = true;
  /**
   * While set, a checkpoint move must first pass isSafeToMove.
   */
  private boolean moveReady = true;
  /**
   * Countdown for the capture step. From 10000 with 4000 ms per call it goes 6000, 2000, -2000,
   * and the checkpoint logic runs only on the fourth call.
   */
  private long holdMillis;

  /**
   * Calls that order units toward the rally point or handle engagement return early. In every
   * other case the call falls through to the script commands.
   */
  public final void execute(SkirmishAI skirmish) {
    // The group is complete when every slot is filled and no slot unit with an index from
    // getHalfCapacity() up to levels[2]-1 is inactive; units outside that range are not checked
    // for activity.
    boolean groupComplete = true;
    if (slots != null) {
      for (int ix = 0; ix < slots.length; ++ix) {
        if (slots[ix] == 0) {
          groupComplete = false;
          skirmish.addUnitListener(this);
          break;
        }

        // Slots store index + 1, so subtracting 1 recovers the unit index.
        byte unidx = (byte) (slots[ix] - 1);
        if (unidx > actor.GameState.getInstance().getHalfCapacity() - 1
            && unidx < actor.GameState.getInstance().getConfig().levels[2]
            && !actor.UnitData.isUnitActive(unidx)) {
          groupComplete = false;
          skirmish.addUnitListener(this);
          // Emptying the slot lets assignSlot refill it with a replacement.
          slots[ix] = 0;
          break;
        }
      }
    }

    if (groupComplete) {
      skirmish.removeUnitListener(this);
    }

    if (groupComplete) {
      boolean isEngaged = false;
      // Cleared here so that units from earlier calls never carry over.
      queuedUnits.removeAllElements();
      byte firstEngaged = -1;

      for (int ix = 0; ix < slots.length; ++ix) {
        byte unidx = (byte) (slots[ix] - 1);
        if (actor.UnitData.isUnitActive(unidx)) {
          // When skirmish.globalSos is set, every active slot unit either pathfinds toward rally
          // point 1 or stops, and the call returns after the loop.
          if (skirmish.globalSos) {
            core.TextRenderer.log("isGlobalSos triggered");
            short rallyX = (short) actor.MapView.getInstance().rallyX[1];
            short rallyY = (short) actor.MapView.getInstance().rallyY[1];
            // A unit moves toward rally point 1 only when it is outside the 110 box and its field
            // 16777230 is -1; otherwise it is stopped.
            if (!isWithinRange(actor.UnitData.getUnitShort(unidx, 16777228),
                               actor.UnitData.getUnitShort(unidx, 16777229), rallyX,
                               rallyY, 110)
                && actor.UnitData.getUnitShort(unidx, 16777230) == -1) {
              moveOrPathfind(unidx, actor.UnitData.getUnitShort(unidx, 16777228),
                             actor.UnitData.getUnitShort(unidx, 16777229), rallyX, rallyY,
                             false);
              continue;
            }

            ai.MoveController.getInstance();
            ai.MoveController.stopUnit(unidx);
            continue;
          }

          core.TextRenderer.log("checking is engaged");
          // The first unit whose field 16777225 is not -1 becomes the reference. That field's
          // value is later passed to queueTarget for the other units.
          if (actor.UnitData.getUnitShort(unidx, 16777225) != -1) {
            isEngaged = true;
            if (firstEngaged == -1) {
              firstEngaged = unidx;
            }
          } else {
            queuedUnits.addElement(new Byte(unidx));
          }
        }
      }

      // The rally overrides engagement and the script for this call.
      if (skirmish.globalSos) {
        return;
      }

      if (!skirmish.globalSos && isEngaged) {
        core.TextRenderer.log("group is engaged.");
        short engagedUnitX = actor.UnitData.getUnitShort(firstEngaged, 16777228);
        short engagedUnitY = actor.UnitData.getUnitShort(firstEngaged, 16777229);
        // Retreat when the group fails the ratio check around the first engaged unit's position.
        boolean shouldDisengage = !isSafeToMove(skirmish, slots, engagedUnitX, engagedUnitY, 100);
        if (shouldDisengage) {
          // Makes the capture step wait after the retreat before it picks a checkpoint again.
          holdMillis = 10000L;
          core.TextRenderer.log("DisEngage!");
          short rallyX = (short) actor.MapView.getInstance().rallyX[1];
          short rallyY = (short) actor.MapView.getInstance().rallyY[1];

          // Every slot is ordered here. Units farther than 100 on either axis pathfind to the
          // rally point, and the rest stop.
          for (int j = 0; j < slots.length; ++j) {
            byte unidx = (byte) (slots[j] - 1);
            if (!isWithinRange(actor.UnitData.getUnitShort(unidx, 16777228),
                               actor.UnitData.getUnitShort(unidx, 16777229), rallyX, rallyY,
                               100)) {
              moveOrPathfind(unidx, actor.UnitData.getUnitShort(unidx, 16777228),
                             actor.UnitData.getUnitShort(unidx, 16777229), rallyX, rallyY,
                             false);
            } else {
              ai.MoveController.getInstance();
              ai.MoveController.stopUnit(unidx);
            }
          }
        } else {
          // Only unengaged active units more than 40 from the engaged unit on either axis are
          // sent; closer ones get no order.
          for (int j = 0; j < queuedUnits.size(); ++j) {
            Byte unitIdx = (Byte) queuedUnits.elementAt(j);
            if (actor.UnitData.isUnitActive(firstEngaged) && actor.UnitData
                .isUnitActive(unitIdx.byteValue())) {
              byte unidx = unitIdx.byteValue();
              if (!isWithinRange(actor.UnitData.getUnitShort(unidx, 16777228),
                                 actor.UnitData.getUnitShort(unidx, 16777229), engagedUnitX,
                                 engagedUnitY, 40)) {
                ai.MoveController.getInstance().queueTarget(unidx,
                                   actor.UnitData.getUnitShort(firstEngaged, 16777225));
                core.TextRenderer.log("moving " + unidx + " to attack"
                    + actor.UnitData.getUnitShort(firstEngaged, 16777225));
              }
            }
          }
        }

        // While engaged, the script neither advances nor reads pages.
        return;
      }
    }

    if (pageIndex < pageData.length) {
      switch (command) {
        case 9:
          core.TextRenderer.log("$$$$$$$ Elapsed time " + holdMillis);
          // The countdown is decremented and the call ends while it is still non-negative.
          if (holdMillis >= 0L) {
            holdMillis -= skirmish.elapsedTime;
            return;
          } else {
            // allDone is true when every checkpoint in the sequence has status 7 or 3 in tile
            // field 2; in that case the step does nothing.
            boolean allDone = true;

            for (int ix = 0; ix < sequence.length; ++ix) {
              byte checkpointIndex = sequence[ix];
              short checkpointStatus = actor.TileAccess.readTileField(checkpointIndex + 2, 2);
              if (checkpointStatus != 7 && checkpointStatus != 3) {
                allDone = false;
                break;
              }
            }

            if (!allDone) {
              // With an empty sequence the index is -1, so every call ends here.
              if (sequenceIndex <= -1 || sequenceIndex >= sequence.length) {
                if (sequence.length > 0) {
                  sequenceIndex = 0;
                } else {
                  sequenceIndex = -1;
                }
                break;
              }

              byte checkpointIndex = sequence[sequenceIndex];
              short status = actor.TileAccess.readTileField(checkpointIndex + 2, 2);
              // Only a checkpoint still below status 7 or 3 is targeted; a finished one just
              // advances the index.
              if (status != 7 && status != 3) {
                short targetX = (short) actor.MapView.getInstance().checkpointX[checkpointIndex];
                short targetY = (short) actor.MapView.getInstance().checkpointY[checkpointIndex];
                boolean safe = true;
                if (moveReady) {
                  safe = isSafeToMove(skirmish, slots, targetX, targetY, 100);
                }

                // A safe move leaves the index unchanged, so the same checkpoint is targeted again
                // until its status reaches 7 or 3.
                if (safe) {
                  core.TextRenderer.log("all good. moving to cp " + queuedUnits.size() + " "
                                        + slots.length);

                  for (int ix = 0; ix < queuedUnits.size(); ++ix) {
                    Byte unitIdx = (Byte) queuedUnits.elementAt(ix);
                    byte unidx = unitIdx.byteValue();
                    // Units within 40 of the checkpoint, or whose field 16777230 is not -1, are
                    // stopped instead of moved.
                    if (!isWithinRange(actor.UnitData.getUnitShort(unidx, 16777228),
                                       actor.UnitData.getUnitShort(unidx, 16777229), targetX,
                                       targetY, 40) && actor.UnitData
                        .getUnitShort(unidx, 16777230) == -1) {
                      moveOrPathfind(unidx, actor.UnitData.getUnitShort(unidx, 16777228),
                                     actor.UnitData.getUnitShort(unidx, 16777229), targetX,
                                     targetY, true);
                      core.TextRenderer.log("all good. moving to cp yes");
                    } else {
                      ai.MoveController.getInstance();
                      ai.MoveController.stopUnit(unidx);
                      core.TextRenderer.log("all good. moving to cp not");
                    }
                  }
                  break;
                }

                // When the target is unsafe, the group skips ahead to the next checkpoint.
                advanceSequence();
                break;
              }

              advanceSequence();
              break;
            }
            break;
          }
      }
    }

    // Command 8 stores the sequence and moves to the next page. Command 9 leaves pageIndex
    // unchanged, so the capture step keeps running. An unrecognized byte also leaves the index
    // unchanged, so the same page is read again on the next call.
    if (readingCommands && pageIndex < pageData.length) {
      DataInputStream scriptStream = new DataInputStream(
          new ByteArrayInputStream(this.pageData[this.pageIndex]));
      command = SkirmishAI.readByteOrDefault(scriptStream);
      switch (command) {
        case 8:
          core.TextRenderer.log("CMD_SET_CAPTURE_CP_SEQUENCE");
          sequence = SkirmishAI.readAllBytes(scriptStream);
          if (sequence.length > 0) {
            sequenceIndex = 0;
          } else {
            sequenceIndex = -1;
          }

          readingCommands = true;
          ++pageIndex;
          break;
        case 9:
          core.TextRenderer.log("CMD_START_CAPTURING");
          readingCommands = false;
          break;
        default:
          core.TextRenderer.log("Unrecognized commands");
      }
    }

  }

  /**
   * An order is issued only if fields 16777218/16777219 differ from the destination by 16 or more
   * on either axis. A value of 100 against a destination of 110 gives no order. Both branches send the same
   * move; its route check finds the way.
   */
  private static void moveOrPathfind(byte unidx, short unitX, short unitY, short destX,
                                     short destY, boolean highPriority) {
    // The flag only decides whether the order is logged.
    if (highPriority) {
      if (Math.abs(actor.UnitData.getUnitShort(unidx, 16777218) - destX) >= 16
          || Math.abs(actor.UnitData.getUnitShort(unidx, 16777219) - destY) >= 16) {
        ai.MoveController.getInstance().queueMove(unidx, unitX, unitY, destX, destY, false);
      }
    } else if (Math.abs(actor.UnitData.getUnitShort(unidx, 16777218) - destX) >= 16
        || Math.abs(actor.UnitData.getUnitShort(unidx, 16777219) - destY) >= 16) {
      core.TextRenderer
          .log("Issusing a pathfind to (" + destX + ", " + destY + ")");
      ai.MoveController.getInstance().queueMove(unidx, unitX, unitY, destX, destY, false);
    }

  }

  /**
   * Uses an inclusive square, not a circle: with center 100 and radius 40, both 60 and 140 pass
   * and 141 fails, on each axis.
   */
  private static boolean isWithinRange(int targetX, int targetY, int centerX, int centerY,
                                       int radius) {
    return targetX < centerX - radius ? false
        : (targetX > centerX + radius ? false
           : (targetY >= centerY - radius ? targetY <= centerY + radius : false));
  }

  /**
   * Returns true when the group's computeRatio results around the target meet the commander stats;
   * the thresholds are stricter when a matching unit is nearby.
   */
  private boolean isSafeToMove(SkirmishAI skirmish, byte groupSlots[],
                               int targetX, int targetY, int maxRange) {
    // The slots hold unit index + 1; the ratios take the unit indices.
    byte[] units = new byte[groupSlots.length];
    for (int ix = 0; ix < units.length; ++ix) {
      units[ix] = (byte) (groupSlots[ix] - 1);
    }

    // Look for an active unit of kind 2 close to the target
    boolean enemyAirNearby = false;

    // The break skips the reset below, so the flag stays true only for a match. The search covers
    // indices 0 to levels[2]-1 whose field 16777220 is not 2.
    outer: {
      short limit = (short) actor.GameState.getInstance().getConfig().levels[2];
      for (byte i = 0; i < limit; ++i) {
        if (actor.UnitData.getUnitShort(i, 16777220) != 2 && actor.UnitData.isUnitActive(i)) {
          int unitX = actor.UnitData.getUnitShort(i, 16777228);
          int unitY = actor.UnitData.getUnitShort(i, 16777229);
          if (isWithinRange(unitX, unitY, targetX, targetY, 100)
              && actor.UnitData.getUnitShort(i, 21) == 2) {
            enemyAirNearby = true;
            break outer;
          }
        }
      }

      // Reached only when the loop finds no match.
      enemyAirNearby = false;
    }

    // With a match, ratio 1 must meet stat 1 and ratio 2 must meet stat 0; without one, only ratio
    // 2 against stat 0 is checked.
    if (enemyAirNearby) {
      if (skirmish
              .computeRatio((byte) 1, units, targetX, targetY, 100) >= SkirmishAI
                .getCommanderStat((byte) 1)
          && skirmish.computeRatio((byte) 2, units, targetX, targetY, 100) >= SkirmishAI
            .getCommanderStat((byte) 0)) {
        return true;
      }
    } else {
      if (skirmish.computeRatio((byte) 2, units, targetX,
                              targetY, 100) >= SkirmishAI.getCommanderStat((byte) 0)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Advances with wraparound, so in a length-3 sequence index 2 goes to 0; a sequence of length 0
   * or 1 keeps its index.
   */
  private void advanceSequence() {
    int len = sequence.length;
    if (len > 1) {
      if (sequenceIndex + 1 < len) {
        ++sequenceIndex;
      } else {
        sequenceIndex = 0;
      }
    }

    moveReady = true;
  }

  /**
   * Calling this again replaces slots with a fresh zeroed array, dropping earlier assignments.
   * Command-1 pages are consumed here and never reach pageData.
   */
  public final void loadScript(byte[][] scripts, SkirmishAI skirmish) {
    Vector realScripts = new Vector();

    for (int ix = 0; ix < scripts.length; ++ix) {
      DataInputStream scriptStream = new DataInputStream(
          new ByteArrayInputStream(scripts[ix]));
      byte cmd = SkirmishAI.readByteOrDefault(scriptStream);
      if (cmd == 1) {
        cmd = SkirmishAI.readByteOrDefault(scriptStream);
        switch (cmd) {
          case 1:
            slotCount = SkirmishAI.readByteOrDefault(scriptStream);
            slots = new byte[slotCount];
            break;
          case 2:
            SkirmishAI.setPeriod((short) 1, SkirmishAI.readShortOrDefault(scriptStream));
        }
      } else {
        realScripts.addElement(scripts[ix]);
      }
    }

    pageData = new byte[realScripts.size()][];
    realScripts.copyInto(pageData);
    core.TextRenderer.log("RC SCRIPT LOADED " + slotCount);
  }

  /**
   * Fills the first empty slot only; if slots is null or full, the unit is dropped. Duplicates are
   * not checked, so one index can fill two slots.
   */
  public final void assignSlot(byte unidx) {
    if (slots != null) {
      for (int ix = 0; ix < slots.length; ++ix) {
        if (slots[ix] == 0) {
          slots[ix] = (byte) (unidx + 1);
          break;
        }
      }
    }

  }

  /**
   * Ignores millis and always reports true.
   */
  public final boolean tick(long millis) {
    return true;
  }
}
