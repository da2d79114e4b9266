/*
 * Drives a scripted group of units for a skirmish AI, and loadCommands must run before execute.
 * loadCommands splits script lines into settings (lines led by byte 1) and command pages kept in
 * pageData. Each execute call waits for a start delay that leaves out paused time. It then spawns
 * the group at the anchor and later respawns lost members one per step. Living members are sorted
 * by one unit field: a member with it set pulls the others toward itself, and otherwise the
 * current command sends them to the holding position. tick reports when accumulated time passes
 * intervalMs.
 */
package ai;

import actor.UnitData;
import app.game.GameController;
import core.TextRenderer;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

/** Spawns a group of units and moves them to a holding area; once one unit is engaged, the others move toward it. */
public final class HoldingAreaController extends ScheduledTask {
   private byte unitCount = 0;
   /**
    * One entry per unit, holding the spawned unit id plus one, so 0 means empty. Sized by opcode
    * 2, so that opcode must come before any execute call. An id of 127 or more would wrap to a
    * non-positive byte and the slot would be treated as empty.
    */
   private byte[] unitSlots;
   /**
    * Rebuilt on every ready execute call with the living members whose engagement field is -1.
    */
   private Vector queuedUnits = new Vector<Byte>();
   private byte currentCommand;
   private boolean awaitingCommand = true;
   private short[] unitTypes;
   private long spawnIntervalMs;
   /**
    * Spawn point read as an x, y pair; only indices 0 and 1 are used.
    */
   private short[] anchor;
   private short[] holdingPosition;
   /**
    * Half-width of a square box around a target, inclusive on all sides; loadCommands can only set
    * it to 120.
    */
   private short maxDistance;
   private long holdingDelayMs;
   private long lastCheckTime = 0L;
   private long intervalMs = 0L;
   private long elapsedMs = 0L;
   /**
    * The start delay is measured from construction, so building the controller long before its
    * first execute shortens the wait.
    */
   private long startTime;
   private boolean ready = false;
   private boolean firstPass = true;
   private boolean active = false;
   private boolean breakOnFirst = false;
   private long lastStepTime = 0L;
   private long stepIntervalMs;
   private int cursor = 0;

   public HoldingAreaController() {
      this.startTime = System.currentTimeMillis();
   }

   public final void execute(SkirmishAI ai) {
      // Paused time is subtracted, so with holdingDelayMs 5000 and 2000 ms of pause, readiness
      // comes 7000 ms after construction.
      if (!this.ready && System.currentTimeMillis() - this.startTime - GameController.totalPauseTime > this.holdingDelayMs) {
         this.ready = true;
      }

      if (this.ready) {
         // Every spawnIntervalMs a new respawn pass starts from slot 0; lastCheckTime starts at
         // 0, so the first ready call starts one.
         if (System.currentTimeMillis() - this.lastCheckTime > this.spawnIntervalMs) {
            this.active = true;
            this.cursor = 0;
            this.lastCheckTime = System.currentTimeMillis();
         }

         // With stepIntervalMs 0, a step runs on any call in a later millisecond than the last
         // step.
         if (this.active && System.currentTimeMillis() - this.lastStepTime > this.stepIntervalMs) {
            this.lastStepTime = System.currentTimeMillis();
            final int side = 2;
            if (this.firstPass) {
               this.firstPass = false;

               int unitIdx;
               // unitTypes and anchor must hold at least unitCount and two entries. With
               // breakOnFirst, the loop stops after the first successful spawn and leaves active
               // set, so later steps finish the pass.
               for(unitIdx = 0; unitIdx < this.unitCount; ++unitIdx) {
                  byte spawned;
                  // A result of -1 means the spawn failed and the slot stays 0 for the respawn
                  // pass to retry.
                  if ((spawned = (byte)UnitData.spawnUnit(this.unitTypes[unitIdx], (short)side, this.anchor[0], this.anchor[1], true, true)) != -1) {
                     this.unitSlots[unitIdx] = (byte)(spawned + 1);
                     if (this.breakOnFirst) {
                        break;
                     }
                  }
               }

               // Without breakOnFirst, the loop always ends at unitCount and the pass is done.
               // With a break, even on the last index, the loop ends below unitCount and active
               // stays true, so the respawn pass continues from cursor.
               if (unitIdx == this.unitCount) {
                  this.active = false;
               } else {
                  this.active = true;
               }
            } else {
               // Respawns at most one missing or inactive unit per step.
               while(this.cursor < this.unitCount) {
                  final byte slotValue = this.unitSlots[this.cursor];
                  byte spawned;
                  // A failed spawn falls through to the shared increment, so the cursor moves past
                  // that slot until the next pass restarts at 0.
                  if (slotValue == 0) {
                     if ((spawned = (byte)UnitData.spawnUnit(this.unitTypes[this.cursor], (short)side, this.anchor[0], this.anchor[1], true, true)) != -1) {
                        this.unitSlots[this.cursor] = (byte)(spawned + 1);
                        ++this.cursor;
                        break;
                     }
                  } else if (slotValue > 0 && !UnitData.isUnitActive((byte)(this.unitSlots[this.cursor] - 1)) && (spawned = (byte)UnitData.spawnUnit(this.unitTypes[this.cursor], (short)side, this.anchor[0], this.anchor[1], true, true)) != -1) {
                     this.unitSlots[this.cursor] = (byte)(spawned + 1);
                     ++this.cursor;
                     break;
                  }

                  ++this.cursor;
               }

               // Steps that break early leave the cursor short of unitCount, so the pass stays
               // active for the next step.
               if (this.cursor == this.unitCount) {
                  this.active = false;
               }
            }
         }

         boolean trackedActive = false;
         this.queuedUnits.removeAllElements();
         byte trackerId = -1;

         byte memberId;
         // Scans every slot, not just unitCount, and clears slots of inactive units so the next
         // respawn pass sees them as empty.
         for(int slotIdx = 0; slotIdx < this.unitSlots.length; ++slotIdx) {
            if (this.unitSlots[slotIdx] > 0) {
               byte unitId;
               if (UnitData.isUnitActive(unitId = (byte)(this.unitSlots[slotIdx] - 1))) {
                  if (UnitData.getUnitShort(unitId, 16777225) != -1) {
                     trackedActive = true;
                     // Only the first engaged member in slot order becomes the rally target; later
                     // engaged ones are neither queued nor moved.
                     if (trackerId == -1) {
                        trackerId = unitId;
                     }
                  } else {
                     this.queuedUnits.addElement(new Byte(unitId));
                  }
               } else {
                  this.unitSlots[slotIdx] = 0;
               }
            }
         }

         int unitX;
         int posX;
         int unitY;
         if (trackedActive) {
            TextRenderer.log("group is engaged.");
            final short targetPosX = UnitData.getUnitShort(trackerId, 16777228);
            final short targetPosY = UnitData.getUnitShort(trackerId, 16777229);

            for(int queueIdx = 0; queueIdx < this.queuedUnits.size(); ++queueIdx) {
               memberId = (Byte)this.queuedUnits.elementAt(queueIdx);
               // Both units are checked again because the tracker could have become inactive after
               // the scan.
               if (UnitData.isUnitActive(trackerId) && UnitData.isUnitActive(memberId)) {
                  final int squadPosX = UnitData.getUnitShort(memberId, 16777228);
                  final int squadPosY = UnitData.getUnitShort(memberId, 16777229);
                  // A member already inside the box around the target, or with that field set, is
                  // stopped. For example, with maxDistance 120 and the target at (100, 100), a
                  // member at (220, 50) is stopped.
                  if (!isWithin(squadPosX, squadPosY, targetPosX, targetPosY, this.maxDistance) && UnitData.getUnitShort(memberId, 16777230) == -1) {
                     sendMove(memberId, (short)squadPosX, (short)squadPosY, targetPosX, targetPosY, true);
                  } else {
                     MoveController.getInstance();
                     MoveController.stopUnit(memberId);
                  }
               }
            }
            // Returning here skips reading the next command while any member is engaged.
            return;
         } else if (this.pageIndex < this.pageData.length) {
            TextRenderer.log("m_currentCommand: " + this.currentCommand);
            switch (this.currentCommand) {
               case 7:
                  if (!trackedActive) {
                     TextRenderer.log("********************* CMD_MOVE_TO_HOLDING_AREA");

                     for(int si = 0; si < this.unitCount; ++si) {
                        if (this.unitSlots[si] > 0 && UnitData.isUnitActive(memberId = (byte)(this.unitSlots[si] - 1))) {
                           unitX = UnitData.getUnitShort(memberId, 16777228);
                           unitY = UnitData.getUnitShort(memberId, 16777229);
                           posX = this.holdingPosition[0];
                           final int posY = this.holdingPosition[1];
                           if (!isWithin(unitX, unitY, posX, posY, this.maxDistance) && UnitData.getUnitShort(memberId, 16777230) == -1) {
                              sendMove(memberId, (short)unitX, (short)unitY, (short)posX, (short)posY, true);
                           } else {
                              MoveController.getInstance();
                              MoveController.stopUnit(memberId);
                           }
                        }
                     }
                  }
               default:
            }
         }

         // The command is read after the switch above, so it first acts on the next ready call.
         // Clearing awaitingCommand keeps that page from being read again.
         if (this.awaitingCommand && this.pageIndex < this.pageData.length) {
            final ByteArrayInputStream byteStream = new ByteArrayInputStream(this.pageData[this.pageIndex]);
            final DataInputStream dis = new DataInputStream(byteStream);
            this.currentCommand = SkirmishAI.readByteOrDefault(dis);
            switch (this.currentCommand) {
               case 7:
                  TextRenderer.log("CMD_MOVE_TO_HOLDING_AREA");
                  this.awaitingCommand = false;
                  break;
               default:
                  TextRenderer.log("Unrecognized commands");
            }
         }

      }
   }

   // Issues a move only when the unit is at least 16 units away from the destination on either axis.
   private static void sendMove(final byte actorId, final short posX, final short posY, final short destX, final short destY, final boolean isAttack) {
      // The distance is checked against two unit fields, not against posX and posY. The queued
      // move always passes false, whatever isAttack holds.
      if (Math.abs(UnitData.getUnitShort(actorId, 16777218) - destX) >= 16 || Math.abs(UnitData.getUnitShort(actorId, 16777219) - destY) >= 16) {
         MoveController.getInstance().queueMove(actorId, posX, posY, destX, destY, false);
      }

   }

   private static boolean isWithin(final int posX, final int posY, final int destX, final int destY, final int radius) {
      // The box includes its edges: with dest (100, 100) and radius 120, x = 220 is inside and x =
      // 221 is not.
      return posX >= destX - radius && posX <= destX + radius && posY >= destY - radius && posY <= destY + radius;
   }

   /**
    * Each line's first byte decides its role; any value other than 1 passes the whole line through
    * unchanged as a command page.
    */
   public final void loadCommands(final byte[][] scriptData, final SkirmishAI skirmishAI) {
      final Vector<byte[]> pageAccumulator = new Vector<byte[]>();
      TextRenderer.log("1");

      for(int lineIdx = 0; lineIdx < scriptData.length; ++lineIdx) {
         TextRenderer.log("2");
         ByteArrayInputStream lineStream = new ByteArrayInputStream(scriptData[lineIdx]);
         DataInputStream lineReader = new DataInputStream(lineStream);
         TextRenderer.log("3");
         final byte firstToken = SkirmishAI.readByteOrDefault(lineReader);
         if (firstToken == 1) {
            final byte opcode;
            TextRenderer.log("33 " + (opcode = SkirmishAI.readByteOrDefault(lineReader)));
            switch (opcode) {
               // Opcodes 1 and 3 read one byte and discard it.
               case 1:
                  TextRenderer.log("5");
                  SkirmishAI.readByteOrDefault(lineReader);
                  break;
               case 2:
                  TextRenderer.log("8");
                  this.unitCount = SkirmishAI.readByteOrDefault(lineReader);
                  this.unitSlots = new byte[this.unitCount];
                  break;
               case 3:
                  TextRenderer.log("4");
                  SkirmishAI.readByteOrDefault(lineReader);
                  break;
               case 4:
                  TextRenderer.log("9");
                  this.unitTypes = SkirmishAI.readShortArray(lineReader);
                  break;
               case 5:
                  this.anchor = SkirmishAI.readShortArray(lineReader);
                  break;
               case 6:
                  // The short is multiplied as an int before widening; 32767 seconds gives
                  // 32,767,000 ms, which still fits.
                  this.spawnIntervalMs = SkirmishAI.readShortOrDefault(lineReader) * 1000;
                  break;
               case 7:
                  this.holdingPosition = SkirmishAI.readShortArray(lineReader);
                  break;
               case 8:
                  TextRenderer.log("7");
                  this.maxDistance = 120;
                  break;
               case 9:
                  TextRenderer.log("6");
                  this.holdingDelayMs = SkirmishAI.readShortOrDefault(lineReader) * 1000;
                  break;
               case 10:
                  this.stepIntervalMs = SkirmishAI.readShortOrDefault(lineReader) * 1000;
                  break;
               case 11:
                  this.breakOnFirst = SkirmishAI.readByteOrDefault(lineReader) == 1;
                  break;
               case 12:
                  this.intervalMs = SkirmishAI.readShortOrDefault(lineReader) * 1000;
                  break;
               default:
                  break;
            }
         } else {
            // Pages keep their script order, which decides the order in which execute reads
            // commands.
            pageAccumulator.addElement(scriptData[lineIdx]);
         }

         TextRenderer.log("10110");
      }

      // Each call replaces pageData with only the pages from this script.
      this.pageData = new byte[pageAccumulator.size()][];
      pageAccumulator.copyInto(this.pageData);
   }

   public final boolean tick(final long deltaMs) {
      // Time only adds up between true results. With intervalMs 3000 and calls of 1000 ms, the
      // fourth call (4000 ms) returns true and starts over. Before opcode 12 sets it, intervalMs
      // is 0, so any positive delta returns true.
      this.elapsedMs += deltaMs;
      if (this.elapsedMs > this.intervalMs) {
         this.elapsedMs = 0L;
         return true;
      } else {
         return false;
      }
   }
}
