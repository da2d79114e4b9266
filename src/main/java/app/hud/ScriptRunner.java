/*
 * Interprets byte-coded campaign scripts for the map screen. encodeInstruction packs an opcode and
 * its operands. readInstruction decodes the head of the active queue into shared working fields
 * and performs any immediate effect. updateTiming, called once per tick, polls the current
 * opcode's wait condition and advances the queue when it is met. Two queues exist, scripts and
 * pendingScripts, and activeScripts points at the one running; pendingScripts takes over whenever
 * it has entries. Some instructions register deferred script sets (timed, objective, base-health
 * and map-block triggers) that updateTiming injects later, while draw paints the running effect.
 */
package app.hud;

import ai.MoveController;
import ai.SlotMath;
import ai.TurnController;
import actor.Actor;
import actor.GameState;
import actor.MapData;
import actor.MapView;
import actor.TileAccess;
import actor.UnitData;
import app.game.GameController;
import app.game.MenuScreen2;
import app.game.ScreenManager;
import core.GameCanvas;
import core.TextRenderer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Runs campaign scripts: queues of byte-encoded instructions, each starting
 * with an opcode byte. Some instructions finish at once, others wait over
 * several ticks of {@link #updateTiming()} until a condition or a deadline is
 * met; {@link #draw(Graphics)} paints the effects of the running one.
 */
public final class ScriptRunner extends Widget {

    /**
     * Static, so shared by every runner; opcode 4 sets both entries to true.
     */
    private static boolean[] flags = new boolean[2];
    /**
     * Opcode of the instruction at the head of activeScripts. A value of 0 means idle:
     * appendScripts then starts the new head itself, and updateTiming skips its poll.
     */
    private short opcode = 0;
    /**
     * Hero number for opcodes 5 and 6, valid as 1 or 2 and used as heroes index heroIndex - 1;
     * opcodes 3 and 20 also read a byte into it.
     */
    private short heroIndex;
    /**
     * Camera path of the current leg: stepTowards moves from (startX, startY) to (targetX,
     * targetY), and stepCount is the stride passed on each tick, counting up from 0.
     */
    private int targetX;
    private int targetY;
    private int startX;
    private int startY;
    private int stepCount;
    /**
     * View centre captured when a shake starts; each shake target is this point plus one pair from
     * stepOffsets.
     */
    private int originX;
    private int originY;
    /**
     * Five (x, y) pairs walked two entries at a time by advanceStep: (-5,-5), (5,5), (-5,5),
     * (5,-5), then (0,0), which puts the view back on its origin before the cycle repeats.
     */
    private int[] stepOffsets = {-5, -5, 5, 5, -5, 5, 5, -5, 0, 0};
    /**
     * Index of the x entry of the current pair in stepOffsets, always even and from 0 to 8.
     * Reading a new shake instruction does not reset it, so each shake resumes the pattern where
     * the last one stopped.
     */
    private int stepIndex = 0;
    /**
     * Loops completed by the current opcode 3 effect, reset to 0 whenever an effect instruction is
     * read.
     */
    private static byte loopCount;
    /**
     * Column of spriteOffsetX and spriteOffsetY used by opcode 3.
     */
    private int frameIndex = 0;
    /**
     * Drawing offsets in pixels from (spriteX, spriteY), one row per variant: variant 1 uses row 0
     * and variant 2 row 1, so variant must be 1 or 2. Opcode 3 uses column frameIndex; opcode 20
     * draws SPRITE_COUNT copies from columns 0 to 2.
     */
    private byte[][] spriteOffsetX = {{-24, 0, -10, 4, -16}, {-24, 0, -10, 4, -16}};
    private byte[][] spriteOffsetY = {{-32, -29, -12, -28, -8}, {-32, -29, -12, -28, -8}};
    /**
     * Holds the last result of stepTowards: true means the current leg has completed, not that the
     * view is still on its way.
     */
    private boolean moving = false;
    /**
     * Side operand of the waiting opcodes, normally 1 or 2. The unit scans of opcodes 8 and 41
     * cover indices halfCapacity to 2 * halfCapacity - 1 for side 2, and 0 to halfCapacity - 1 for
     * any other value.
     */
    private short side;
    /**
     * Key into groupMap for opcodes 23 and 25.
     */
    private byte groupKey;
    /**
     * Hero selector for opcodes 23, 27 and 32 to 35: the hero used is GameController.heroes at
     * unitIndex + 2.
     */
    private byte unitIndex;
    /**
     * Operand slots shared by many opcodes, each giving them its own meaning: a resource, level or
     * count threshold, a unit index, or a box's minimum x (threshold) and minimum y (limit).
     * Opcode 45 reuses limit as its script count.
     */
    private short threshold = 0;
    private short limit = 0;
    /**
     * Opcode 45 delay. It is shifted left by 10 before the comparison, so it counts units of 1024
     * ms.
     */
    private short delay;
    /**
     * Set by whichever deferred transition fires first: the timed set, the objective set, or
     * either base trigger. Each of those checks requires it to be false, and nothing in this class
     * sets it back, so at most one of them fires per runner.
     */
    private boolean transitionPending = false;
    /**
     * True from the reading of opcode 45 until its scripts replace the queue.
     */
    private boolean timedPending = false;
    /**
     * Tick budget for opcodes 2 and 19. The wait ends on the tick where count first exceeds
     * durationSteps.
     */
    private int durationSteps;
    private int count;
    /**
     * Effect variant for opcodes 3 and 20. It is appended to the image name and selects row
     * variant - 1 of the offset tables.
     */
    private int variant;
    /**
     * Frame size and map position of the effect in pixels, read by opcodes 3 and 20. draw
     * subtracts MapView.viewX and viewY to get screen coordinates.
     */
    private int frameWidth;
    private int frameHeight;
    private int spriteX;
    private int spriteY;
    /**
     * Minimum time in ms between frame advances for opcode 3, measured from lastFrameTime.
     */
    private long frameInterval;
    private long lastFrameTime;
    /**
     * Wait limit in ms that opcodes 6, 15 and 23 compare with elapsedMillis.
     */
    private long deadline;
    /**
     * armed is set by opcode 26 and cleared by opcode 57. fired makes the steam check in
     * updateTiming act at most once per runner.
     */
    private boolean armed;
    private boolean fired;
    /**
     * Upper x and y bounds for opcodes 41 and 47. Opcode 45 reuses maxX as scratch for each
     * script's length.
     */
    private short maxX = 0;
    private short maxY = 0;
    /**
     * Slot array that opcodes 9 and 16 record new units into. It is set by opcodes 21 and 28 and
     * cleared by 22. The same array is stored in groupMap, so every recording shows up in that
     * group.
     */
    private byte[] openGroup = null;
    /**
     * Time since the last steam check, reset to 0 each time it passes 3000 ms.
     */
    private long idleMillis;
    /**
     * Base level at which the pending bit clear registered by opcode 49 happens.
     */
    public byte pendingCount;
    // opcode 50: scripts run once no unit of the first side is left in state 4
    private byte[][] objectiveTasks;
    // opcode 45: scripts run once the delay has elapsed
    private byte[][] timedScripts;
    public static String gameTitle = null;
    /**
     * Unit groups keyed by a Byte. Each value is a byte array of slots holding a unit index plus
     * one, with 0 meaning empty. Keys come from opcode 21 (0 to 9) and opcode 28 (always 0).
     */
    private Hashtable groupMap = new Hashtable();
    /**
     * pendingScripts is filled by queueScripts and becomes activeScripts whenever it holds
     * entries; scripts is the normal queue. Each entry is one encoded instruction.
     */
    private Vector pendingScripts = new Vector();
    private Vector scripts = new Vector();
    public Vector activeScripts = scripts;
    /**
     * Set by readInstruction for instructions that complete at once, and by the polls in
     * updateTiming. When it is true after a poll, the head is removed and the next instruction is
     * read.
     */
    private boolean finished = false;
    public static String scriptName;
    private boolean spriteReset;
    private String effectName;
    private Sprite effectSprite;
    public static boolean gameOver = false;
    public static boolean objectiveDone = false;
    public static boolean inScript = false;
    /**
     * Wall-clock time of the last updateTiming call; each tick's frameDelta is the gap since then.
     */
    public long lastTimeMillis = System.currentTimeMillis();
    private long frameDelta = 0L;
    /**
     * Time since the current instruction was read, because readInstruction resets it. The
     * once-a-second polls of opcodes 7, 8, 32, 33, 42 and 44 also reset it, so for them it
     * measures the time since the last poll.
     */
    private long elapsedMillis;
    /**
     * Time since opcode 45 was read, paused while opcode 14 runs.
     */
    public long scriptTimer;
    /**
     * MapBlock zones from opcode 47 waiting for a first-side unit to enter. completedTasks
     * collects the entered blocks so they can be removed after the scan, and triggeredIndices
     * holds this tick's first-side units in state 4.
     */
    private Vector queuedTasks = new Vector();
    private Vector completedTasks = new Vector();
    private Vector triggeredIndices = new Vector();
    /**
     * Set by opcode 49 and cleared once the base-level condition is met.
     */
    public boolean pendingFlag = false;
    private boolean objectivePending = false;
    /**
     * Base triggers. pendingA runs when side 2's base health reaches 0 and pendingB when side 1's
     * does, in both cases only while GameController.superweaponResolved is set.
     */
    private boolean trackingA = false;
    private byte[][] pendingA;
    private boolean trackingB = false;
    private byte[][] pendingB;
    /**
     * Number of full loops opcode 3 plays before it ends; it is 3 until an effect instruction is
     * read.
     */
    private static int repeatLimit = 3;

    /**
     * Number of copies opcode 20 draws, one per offset column from 0 to 2.
     */
    private static final byte SPRITE_COUNT = 3;

    /**
     * Advances the shake by one tick. stepTowards is called with zoom, so strides 0, 1 and 2 move
     * the view to the target and the fourth call returns true. The reached point then becomes the
     * new start. stepIndex moves to the next pair, wrapping from 8 to 0 because 10 exceeds 9, and
     * the next target is the origin plus that pair. Each leg takes 4 ticks, so a full five-leg
     * cycle takes 20 ticks.
     */
    private void advanceStep()
    {
        moving = stepTowards(startX, startY, targetX, targetY, stepCount++, true);
        if (moving == true)
        {
            startX = targetX;
            startY = targetY;
            if (stepIndex + 2 > stepOffsets.length - 1)
            {
                stepIndex = 0;
            }
            else
            {
                stepIndex += 2;
            }
            targetX = originX + stepOffsets[stepIndex];
            targetY = originY + stepOffsets[stepIndex + 1];
            stepCount = 0;
        }
    }

    /**
     * Move the camera one increment along a path from (fromX, fromY) to (toX, toY). With
     * {@code zoom} the path takes 2 increments, else 8, or 16 for long distances. Returns
     * {@code true} once the motion is complete.
     */
    private static boolean stepTowards(final int fromX, final int fromY, final int toX, final int toY, final int stride,
            final boolean zoom)
    {
        // Squared-distance limit of 5 tile widths times 5 tile heights. With 16-pixel tiles it is
        // 6400, so paths longer than 80 pixels take 16 increments.
        final int longDistance = 5 * MapView.tileWidth * (5 * MapView.tileHeight);
        final int distanceSq = (toX - fromX) * (toX - fromX) + (toY - fromY) * (toY - fromY);
        int increments;
        if (!zoom)
        {
            if (distanceSq > longDistance)
            {
                increments = 16;
            }
            else
            {
                increments = 8;
            }
        }
        else
        {
            increments = 2;
        }
        // Example with 8 increments from x 0 to x 80: strides 0 to 8 put the centre at 0, 10, 20,
        // up to 80, and stride 9 returns true without moving. A move therefore spends increments +
        // 1 ticks positioning and reports completion on the next one. Multiplying before dividing
        // keeps the fraction exact up to integer truncation toward zero.
        boolean done = false;
        if (stride <= increments)
        {
            final int x = fromX + (toX - fromX) * stride / increments;
            final int y = fromY + (toY - fromY) * stride / increments;
            // setOrigin takes the top-left corner, hence half the view size is subtracted from the
            // point; centerAt is then given the point itself.
            MapView.getInstance().setOrigin(x - (MapView.getInstance().viewWidth >> 1), y - (MapView.getInstance().viewHeight >> 1));
            MapView.getInstance().centerAt(x, y);
        }
        else
        {
            done = true;
        }
        return done;
    }

    /**
     * Runs once per tick, in a fixed order. Timers are updated first. Next come the deferred
     * triggers, which may replace or extend the queue. Then control switches between the pending
     * and normal queues. Last, the current opcode is polled, and its completion removes the head
     * and reads the next instruction.
     */
    public final void updateTiming()
    {
        super.updateTiming();
        final long currentTimeMillis = System.currentTimeMillis();
        this.frameDelta = currentTimeMillis - this.lastTimeMillis;
        this.lastTimeMillis = currentTimeMillis;
        this.elapsedMillis += this.frameDelta;
        // Freezing scriptTimer during opcode 14 delays a timed set by as long as that instruction
        // holds the screen.
        if (this.opcode != 14)
        {
            this.scriptTimer += this.frameDelta;
        }
        this.idleMillis += this.frameDelta;
        // Every 3000 ms, while opcode 26 has armed the check and it has not yet fired, side 2's
        // steam is compared with config.levels[12]. On an exact match, not at-least,
        // SlotMath.assignSlot(2, 4, 8) runs once; opcode 57 disarms it.
        if (this.idleMillis > 3000L)
        {
            this.idleMillis = 0L;
            if (this.armed && !this.fired)
            {
                final int counterA = GameState.getSteam(2);
                final MapData config = GameState.getInstance().getConfig();
                if (counterA == config.levels[12])
                {
                    this.fired = true;
                    SlotMath.assignSlot(2, (byte)4, (byte)8);
                }
            }
        }

        // Example: a delay of 5 waits for scriptTimer to exceed 5120 ms. replaceScripts then drops
        // whatever the menu runner was doing.
        if (this.timedPending && this.scriptTimer > this.delay << 10 && !this.transitionPending)
        {
            this.transitionPending = true;
            this.timedPending = false;
            GuiManager.getInstance().menu.replaceScripts(this.timedScripts);
        }
        // The base triggers append rather than replace, so their scripts run after the queue
        // already there.
        if (this.trackingA && GameState.getBaseHealth(2) <= 0 && GameController.superweaponResolved && !this.transitionPending)
        {
            this.transitionPending = true;
            this.trackingA = false;
            GuiManager.getInstance().menu.appendScripts(this.pendingA);
        }
        if (this.trackingB && GameState.getBaseHealth(1) <= 0 && GameController.superweaponResolved && !this.transitionPending)
        {
            this.transitionPending = true;
            this.trackingB = false;
            GuiManager.getInstance().menu.appendScripts(this.pendingB);
        }
        // Once getBaseLevel(1) reaches pendingCount, set by opcode 49, bit 0x10 of data-store
        // value (3, 9) is cleared once and its other bits are kept: 0x1F becomes 0x0F.
        if (this.pendingFlag && TurnController.getBaseLevel(1) >= this.pendingCount)
        {
            final int value = GameState.getInstance().getDataStore().getInt(3, 9) & ~0x10;
            GameState.getInstance().getDataStore().setInt(3, 9, value);
            this.pendingFlag = false;
        }

        if (this.objectivePending || this.queuedTasks.size() > 0)
        {
            // The first-side scan runs only when something needs it: the objective check or a
            // queued map block. Only indices 0 to halfCapacity - 1 are examined, so map blocks
            // react to first-side units only.
            this.triggeredIndices.removeAllElements();
            final short halfCapacity = GameState.getHalfCapacity();
            for (int i = 0; i < halfCapacity; ++i)
            {
                if (UnitData.getUnitShort(i, 16777222) == 4)
                {
                    this.triggeredIndices.addElement(new Byte((byte)i));
                }
            }
        }
        // objectivePending being true means the scan above ran this tick, so an empty list really
        // means no first-side unit is in state 4.
        if (this.objectivePending && this.triggeredIndices.size() == 0 && !this.transitionPending)
        {
            this.transitionPending = true;
            this.objectivePending = false;
            GuiManager.getInstance().menu.replaceScripts(this.objectiveTasks);
        }

        if (this.queuedTasks.size() > 0)
        {
            boolean triggered = false;
            // Several blocks can be entered on the same tick. Each entered block's scripts go to
            // the front, so if blocks X and then Y are both entered, Y's scripts run ahead of X's.
            // The break leaves only the unit loop, after the first unit found inside the block.
            for (int j = 0; j < this.queuedTasks.size(); ++j)
            {
                final MapBlock mapBlock = (MapBlock)this.queuedTasks.elementAt(j);
                if (!mapBlock.entered)
                {
                    for (int k = 0; k < this.triggeredIndices.size(); ++k)
                    {
                        final byte unit = ((Byte)this.triggeredIndices.elementAt(k)).byteValue();
                        final short unitX = UnitData.getUnitShort(unit, 16777228);
                        final short unitY = UnitData.getUnitShort(unit, 16777229);
                        // Bounds are inclusive. Opcode 47 fills the block's right and bottom
                        // coordinates from its third and fourth values.
                        if (unitX >= mapBlock.left && unitX <= mapBlock.right && unitY >= mapBlock.top && unitY <= mapBlock.bottom)
                        {
                            mapBlock.entered = true;
                            // Inserting from the last script down at index 0 keeps the scripts in
                            // their stored order ahead of whatever was running. Scripts a, b, c
                            // give a queue of a, b, c, then the interrupted instruction. That
                            // instruction is later read again from its start, not resumed.
                            for (int l = mapBlock.scripts.length - 1; l > -1; --l)
                            {
                                this.activeScripts.insertElementAt(mapBlock.scripts[l], 0);
                            }
                            this.completedTasks.addElement(mapBlock);
                            if (!triggered)
                            {
                                triggered = true;
                            }
                            break;
                        }
                    }
                }
            }
            // The head is read once, after all insertions, so the new front instruction takes over
            // the working fields of the interrupted one.
            if (triggered)
            {
                this.readInstruction((byte[])this.activeScripts.elementAt(0));
            }
            // Removal waits until the scan has finished, so the vector is not changed while it is
            // walked by index.
            for (int i = 0; i < this.completedTasks.size(); ++i)
            {
                this.queuedTasks.removeElement(this.completedTasks.elementAt(i));
            }
            this.completedTasks.removeAllElements();
        }
        // Pending scripts preempt the normal queue. On the first tick they exist, activeScripts
        // switches to them and their head is read. The normal queue keeps its head, and that
        // instruction is read again from its start when control returns.
        if (this.pendingScripts.size() > 0)
        {
            if (this.activeScripts != this.pendingScripts)
            {
                this.activeScripts = this.pendingScripts;
                byte[] head = (byte[])this.activeScripts.elementAt(0);
                if (head != null)
                {
                    this.readInstruction(head);
                }
            }
        }
        else if (this.activeScripts == this.pendingScripts)
        {
            GameController.superweaponFired = false;
            this.activeScripts = this.scripts;
            byte[] head = null;
            if (this.activeScripts.size() > 0)
            {
                head = (byte[])this.activeScripts.elementAt(0);
                if (head != null)
                {
                    this.readInstruction(head);
                }
            }
        }
        // Instructions that complete at once leave finished true from readInstruction. The switch
        // below never clears finished, so on the next tick they go straight to the removal step. A
        // chain of such instructions therefore advances one per tick, each having done its work
        // when read.
        if (this.opcode != 0)
        {
            switch (this.opcode)
            {
            case 1:
            case 30:
                // The camera move runs without zoom, so it takes 8 increments, or 16 beyond the
                // long-distance limit. The four scroll flags are cleared on every tick of the
                // move. inScript stays true until the final call returns true.
                GameController.scrollingLeft = false;
                GameController.scrollingRight = false;
                GameController.scrollingUp = false;
                GameController.scrollingDown = false;
                this.moving = stepTowards(this.startX, this.startY, this.targetX, this.targetY, this.stepCount++, false);
                if (this.moving)
                {
                    ScriptRunner.inScript = false;
                    this.finished = true;
                }
                break;
            case 2:
                // Example: a durationSteps of 2 ends on the third tick, when count reaches 3.
                ++this.count;
                if (this.count > this.durationSteps)
                {
                    this.finished = true;
                }
                break;
            case 3:
                this.advanceStep();
                if (this.effectSprite != null)
                {
                    if (this.spriteReset)
                    {
                        this.spriteReset = false;
                        this.effectSprite.setFrame(0);
                        break;
                    }
                    // The frame sequence has six steps, each shown for at least frameInterval ms.
                    // getFrame returns to 0 after a full loop, which advances frameIndex (0 to 4,
                    // the drawing offset) and the static loopCount.
                    if (System.currentTimeMillis() - this.lastFrameTime > this.frameInterval)
                    {
                        this.lastFrameTime = System.currentTimeMillis();
                        this.effectSprite.nextFrame();
                        if (this.effectSprite.getFrame() == 0)
                        {
                            this.frameIndex = this.frameIndex >= 4 ? 0 : this.frameIndex + 1;
                            ++ScriptRunner.loopCount;
                        }
                        // The effect ends after repeatLimit full loops: with a limit of 3 it ends
                        // when loopCount reaches 3. A limit of 0 or less ends it at the first
                        // frame change.
                        if (ScriptRunner.loopCount > ScriptRunner.repeatLimit - 1)
                        {
                            this.effectSprite.setFrame(0);
                            this.finished = true;
                        }
                    }
                }
                break;
            case 5:
                // For hero 1 or 2, the shake runs each tick until the hero's firing flag, set when
                // the instruction was read, turns false. Any other hero number ends the
                // instruction at once.
                if (this.heroIndex > 0 && this.heroIndex < 3)
                {
                    final Actor actor = (Actor)GameController.heroes.elementAt(this.heroIndex - 1);
                    if (actor != null)
                    {
                        this.advanceStep();
                        if (!actor.firing)
                        {
                            this.finished = true;
                        }
                    }
                    break;
                }
                this.finished = true;
                break;
            case 6:
                // deadline comes from a short, so this wait lasts at most 32767 ms. When it
                // passes, MapView.dirty, which opcode 4 sets, is cleared.
                if (this.elapsedMillis > this.deadline)
                {
                    this.finished = true;
                    MapView.getInstance();
                    MapView.dirty = false;
                }
                break;
            case 7:
                // Polled once a second, with elapsedMillis reset on each poll. Every hero from
                // slot 2 up must be held by the side: tile field 2 must be 2 or 6 for side 1, or 3
                // or 7 for side 2. With no heroes past slot 1, or a side other than 1 or 2, the
                // wait ends at the first poll.
                if (this.elapsedMillis > 1000L)
                {
                    this.elapsedMillis = 0L;
                    boolean allCaptured = true;
                    for (int i = 2; i < GameController.heroes.size(); ++i)
                    {
                        if (this.side == 1)
                        {
                            if (TileAccess.readTileField(i, 2) != 2 && TileAccess.readTileField(i, 2) != 6)
                            {
                                allCaptured = false;
                                break;
                            }
                        }
                        else if (this.side == 2 && TileAccess.readTileField(i, 2) != 3 && TileAccess.readTileField(i, 2) != 7)
                        {
                            allCaptured = false;
                            break;
                        }
                    }
                    if (allCaptured)
                    {
                        this.finished = true;
                    }
                }
                break;
            case 8:
                // Polled once a second; ends when no unit of the side is in state 4. With
                // halfCapacity 20, side 2 checks indices 20 to 39 and any other side checks 0 to
                // 19.
                if (this.elapsedMillis > 1000L)
                {
                    this.elapsedMillis = 0L;
                    boolean noneActive = true;
                    short first = 0;
                    final short halfCapacity = GameState.getHalfCapacity();
                    if (this.side == 2)
                    {
                        first = halfCapacity;
                    }
                    for (int i = first; i < first + halfCapacity; ++i)
                    {
                        if (UnitData.getUnitShort(i, 16777222) == 4)
                        {
                            noneActive = false;
                            break;
                        }
                    }
                    if (noneActive)
                    {
                        this.finished = true;
                    }
                }
                break;
            case 15:
                // deadline is an int that encodeInstruction writes as seconds times 1000, so 5
                // gives a 5000 ms wait.
                if (this.elapsedMillis > this.deadline)
                {
                    this.finished = true;
                }
                break;
            case 19:
                // Opcode 19 counts ticks like opcode 2 but also runs the shake and steps
                // effectSprite. It ends on whichever comes first: count passing durationSteps, or
                // the sprite wrapping to frame 0.
                ++this.count;
                if (this.count > this.durationSteps)
                {
                    this.finished = true;
                }
                // falls through: the wait also runs the camera shake of opcode 20
            case 20:
                this.advanceStep();
                // Here the sprite advances once per tick, not by frameInterval. With the six-step
                // sequence, the first tick resets it to frame 0 and the next six advance it. The
                // sixth advance wraps back to 0, ending the instruction on the seventh tick.
                if (this.effectSprite != null)
                {
                    if (this.spriteReset)
                    {
                        this.spriteReset = false;
                        this.effectSprite.setFrame(0);
                    }
                    else
                    {
                        this.effectSprite.nextFrame();
                        if (this.effectSprite.getFrame() == 0)
                        {
                            this.finished = true;
                        }
                    }
                }
                break;
            case 23:
            {
                // The escort ends when the deadline passes, or when the side holds the hero at
                // unitIndex + 2 (tile field 2 of 2 or 6 for side 1, 3 or 7 for side 2). It also
                // ends when no unit of the group is active any more.
                if (this.elapsedMillis > this.deadline)
                {
                    this.finished = true;
                    break;
                }
                int capturedState = 6;
                int ownedState = 2;
                if (this.side == 2)
                {
                    capturedState = 7;
                    ownedState = 3;
                }
                final short heroState = TileAccess.readTileField(this.unitIndex + 2, 2);
                if (heroState != capturedState && heroState != ownedState)
                {
                    final byte[] slots = (byte[])this.groupMap.get(new Byte(this.groupKey));
                    boolean allIdle = true;
                    if (slots != null)
                    {
                        // fillSlot fills slots front to back, so the first 0 ends the list.
                        // Negative values and values above 2 * halfCapacity are skipped.
                        for (int i = 0; i < slots.length; ++i)
                        {
                            if (slots[i] > 0 && slots[i] <= GameState.getHalfCapacity() << 1)
                            {
                                final int unit = slots[i] - 1;
                                final Actor actor = (Actor)GameController.units.elementAt(unit);
                                if (actor.active)
                                {
                                    allIdle = false;
                                    final Actor hero = (Actor)GameController.heroes.elementAt(this.unitIndex + 2);
                                    final boolean near = Math.abs(actor.worldX - hero.worldX) < 40 && Math.abs(actor.worldY - hero.worldY) < 40;
                                    // A unit is re-ordered only if it is in actor state 2, at
                                    // least 40 pixels from the hero on one axis, and last ordered
                                    // more than 2000 ms ago. lastTick is refreshed, so the next
                                    // order waits another 2 s.
                                    if (actor.state == 2 && !near && System.currentTimeMillis() - actor.lastTick > 2000L)
                                    {
                                        actor.lastTick = System.currentTimeMillis();
                                        MoveController.getInstance().queueMove((short)unit, (short)actor.worldX, (short)actor.worldY, (short)hero.worldX, (short)hero.worldY, false);
                                        // Opcodes 18 and 23 use the same pattern when they first
                                        // give orders.
                                        if (UnitData.getUnitShort(unit, 16777225) != -1)
                                        {
                                            MoveController.getInstance().queueAction((short)unit, (short)4);
                                            UnitData.setUnitShort(unit, 16777225, (short)(-1));
                                            UnitData.setUnitShort(unit, 16777223, (short)(-1));
                                        }
                                    }
                                }
                            }
                            else if (slots[i] == 0)
                            {
                                break;
                            }
                        }
                    }
                    if (allIdle)
                    {
                        this.finished = true;
                    }
                    break;
                }
                this.finished = true;
                break;
            }
            case 32:
            case 33:
            {
                // The hero slot must be 2 to heroes.size() - 1, otherwise the wait ends at once.
                // Polled once a second. Opcode 32 ends when the side holds the hero (2 or 6 for
                // side 1, 3 or 7 for side 2). Opcode 33 also needs tile field 7 to reach
                // threshold, so a field 7 of 1 does not meet threshold 2.
                final int heroSlot = this.unitIndex + 2;
                if (heroSlot > 1 && heroSlot < GameController.heroes.size())
                {
                    boolean captured = false;
                    if (this.elapsedMillis > 1000L)
                    {
                        this.elapsedMillis = 0L;
                        if (this.side == 1)
                        {
                            if (TileAccess.readTileField(heroSlot, 2) == 2 || TileAccess.readTileField(heroSlot, 2) == 6)
                            {
                                if (this.opcode != 33)
                                {
                                    captured = true;
                                }
                                else if (TileAccess.readTileField(heroSlot, 7) >= this.threshold)
                                {
                                    captured = true;
                                }
                            }
                        }
                        else if (this.side == 2 && (TileAccess.readTileField(heroSlot, 2) == 3 || TileAccess.readTileField(heroSlot, 2) == 7)
                                && (this.opcode != 33 || TileAccess.readTileField(heroSlot, 7) >= this.threshold))
                        {
                            captured = true;
                        }
                        if (captured)
                        {
                            TextRenderer.log("isResCaptured:" + captured);
                            this.finished = true;
                        }
                    }
                    break;
                }
                this.finished = true;
                break;
            }
            case 36:
                // Checked on every tick, not once a second; ends once
                // TurnController.getBaseLevel(side) reaches the byte threshold.
                if (TurnController.getBaseLevel(this.side) >= this.threshold)
                {
                    this.finished = true;
                }
                break;
            case 37:
                // side must be 1 or 2 and threshold 1 to 4, picking
                // trainedByType[side - 1][threshold - 1]. Side 2 with threshold 3 waits for
                // trainedByType[1][2] >= limit. Out-of-range values end the wait at once.
                if (this.side > 0 && this.side < 3)
                {
                    if (this.threshold > 0 && this.threshold < 5)
                    {
                        if (GameState.getInstance().trainedByType[this.side - 1][this.threshold - 1] >= this.limit)
                        {
                            this.finished = true;
                        }
                        break;
                    }
                    this.finished = true;
                    break;
                }
                this.finished = true;
                break;
            case 38:
                if (this.side > 0 && this.side < 3)
                {
                    if (GameState.getSteam(this.side) >= this.threshold)
                    {
                        this.finished = true;
                    }
                    break;
                }
                this.finished = true;
                break;
            case 39:
                // objectiveDone is static and is cleared when this opcode is read, so only a set
                // made after the read ends the wait.
                if (ScriptRunner.objectiveDone)
                {
                    this.finished = true;
                }
                break;
            case 41:
            {
                // Ends on the first tick a unit of the side in state 4 stands inside the inclusive
                // box from threshold to maxX by limit to maxY. For example, a box of 10 to 20 by 5
                // to 8 accepts a unit at (20, 5).
                boolean inZone = false;
                short first = 0;
                final short halfCapacity = GameState.getHalfCapacity();
                if (this.side == 2)
                {
                    first = halfCapacity;
                }
                for (int i = first; i < first + halfCapacity; ++i)
                {
                    if (UnitData.getUnitShort(i, 16777222) == 4)
                    {
                        final short unitX = UnitData.getUnitShort(i, 16777228);
                        final short unitY = UnitData.getUnitShort(i, 16777229);
                        if (unitX >= this.threshold && unitX <= this.maxX && unitY >= this.limit && unitY <= this.maxY)
                        {
                            inZone = true;
                            break;
                        }
                    }
                }
                if (inZone)
                {
                    this.finished = true;
                }
                break;
            }
            case 42:
                if (this.elapsedMillis > 1000L)
                {
                    this.elapsedMillis = 0L;
                    // Once a second, sums the side's whole trainedByType row. A side other than 1
                    // or 2 ends at the next poll.
                    if (this.side > 0 && this.side < 3)
                    {
                        int sum = 0;
                        for (int i = 0; i < GameState.getInstance().trainedByType[this.side - 1].length; ++i)
                        {
                            sum += GameState.getInstance().trainedByType[this.side - 1][i];
                        }
                        if (sum >= this.threshold)
                        {
                            this.finished = true;
                        }
                        break;
                    }
                    this.finished = true;
                }
                break;
            case 44:
                if (this.elapsedMillis > 1000L)
                {
                    this.elapsedMillis = 0L;
                    // threshold is the unit index checked when the instruction was read. The wait
                    // ends at the first once-a-second poll where that unit is no longer in state
                    // 4.
                    if (UnitData.getUnitShort(this.threshold, 16777222) != 4)
                    {
                        this.finished = true;
                    }
                }
                break;
            case 56:
            {
                // threshold picks steam, steam income, iron or iron income (0 to 3), and limit is the
                // level to reach. Any other type leaves resources at 0, so it completes only when
                // limit is 0 or less.
                if (this.side != 1 && this.side != 2)
                {
                    this.finished = true;
                    break;
                }
                final short resourceType = this.threshold;
                final short requiredLevel = this.limit;
                int resources = 0;
                switch (resourceType)
                {
                case 0:
                    resources = GameState.getSteam(this.side);
                    break;
                case 1:
                    resources = GameState.getSteamIncome(this.side);
                    break;
                case 2:
                    resources = GameState.getIron(this.side);
                    break;
                case 3:
                    resources = GameState.getIronIncome(this.side);
                    break;
                default:
                    break;
                }
                TextRenderer.log("resourceLevel:" + resources);
                TextRenderer.log("resourceReachedLvlToFulfil:" + requiredLevel);
                if (resources >= requiredLevel)
                {
                    this.finished = true;
                    TextRenderer.log("isInstrDone = true");
                }
                break;
            }
            default:
                break;
            }
            // On completion, the head is dropped from whichever queue is active. If another
            // instruction follows, it is read and the method returns with opcode holding the new
            // value. Only an empty queue resets opcode to 0 and idles the runner.
            if (this.finished)
            {
                this.activeScripts.removeElementAt(0);
                if (this.activeScripts.size() > 0)
                {
                    this.readInstruction((byte[])this.activeScripts.elementAt(0));
                    return;
                }
                this.opcode = 0;
            }
        }
    }

    /**
     * True while at least one queued script remains to run.
     */
    public final boolean hasPendingScripts()
    {
        // For one tick after the pending queue empties, activeScripts still points to it, so this
        // returns false even if normal scripts are waiting.
        if (this.activeScripts.size() > 0)
        {
            return true;
        }
        return false;
    }

    public final void draw(Graphics g)
    {
        // Paints only for opcodes 3, 6 and 20; every other opcode draws nothing.
        switch (this.opcode)
        {
            case 3:
                if (this.effectSprite != null)
                {
                    MapView.getInstance();
                    // variant - 1 selects the offset row and frameIndex the column, so the effect
                    // moves to a new offset after each completed loop.
                    final int drawX = this.spriteX - MapView.viewX + this.spriteOffsetX[this.variant - 1][this.frameIndex];
                    MapView.getInstance();
                    this.effectSprite.setPosition(drawX,
                            this.spriteY - MapView.viewY + this.spriteOffsetY[this.variant - 1][this.frameIndex]);
                    this.effectSprite.paint(g);
                    // Tiles are invalidated only while the effect lies within the view, plus 16
                    // pixels on the left, top and right and 64 below. Shifting by 4 divides by 16.
                    // Example: spriteX 100 and spriteY 200 invalidate columns 3 to 9 and rows 8 to
                    // 12.
                    if (this.spriteX > MapView.viewX - 16
                            && this.spriteX < MapView.viewX + MapView.getInstance().viewWidth + 16
                            && this.spriteY > MapView.viewY - 16
                            && this.spriteY < MapView.viewY + MapView.getInstance().viewHeight + 64)
                    {
                        MapView.getInstance()
                                .invalidate((this.spriteX >> 4) - 3, (this.spriteY >> 4) - 4, (this.spriteX >> 4) + 3,
                                        this.spriteY >> 4);
                        return;
                    }
                }
                break;
            case 6:
            {
                final Actor actor;
                // Draws the bar of hero 1 or 2, started when opcode 6 was read, at the current
                // view offset.
                if (this.heroIndex > 0 && this.heroIndex < 3
                        && (actor = (Actor)GameController.heroes.elementAt(this.heroIndex - 1)) != null)
                {
                    MapView.getInstance();
                    final int left = MapView.viewX;
                    MapView.getInstance();
                    actor.paintBar(g, left, MapView.viewY);
                }
                break;
            }
            case 20:
                if (this.effectSprite != null)
                {
                    // The same sprite frame is painted at the three offsets of the variant's row.
                    // For variant 1, the copies sit at (-24,-32), (0,-29) and (-10,-12) from the
                    // effect position.
                    for (int i = 0; i < ScriptRunner.SPRITE_COUNT; ++i)
                    {
                        MapView.getInstance();
                        final int drawX = this.spriteX - MapView.viewX + this.spriteOffsetX[this.variant - 1][i];
                        MapView.getInstance();
                        this.effectSprite.setPosition(drawX,
                                this.spriteY - MapView.viewY + this.spriteOffsetY[this.variant - 1][i]);
                        this.effectSprite.paint(g);
                    }
                    if (this.spriteX > MapView.viewX - 16
                            && this.spriteX < MapView.viewX + MapView.getInstance().viewWidth + 16
                            && this.spriteY > MapView.viewY - 16
                            && this.spriteY < MapView.viewY + MapView.getInstance().viewHeight + 64)
                    {
                        MapView.getInstance()
                                .invalidate((this.spriteX >> 4) - 3, (this.spriteY >> 4) - 4, (this.spriteX >> 4) + 3,
                                        this.spriteY >> 4);
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }

    /** Append scripts to the active queue and start the first one if nothing runs. */
    private void appendScripts(byte[][] scripts)
    {
        // Appends to whichever queue activeScripts points to. When the runner is idle, the head of
        // that queue is read; it is the first new script only if the queue was empty. A null head
        // is not read.
        byte[] firstInstr = null;
        for (int i = 0; i < scripts.length; ++i)
        {
            this.activeScripts.addElement(scripts[i]);
        }
        if (scripts.length > 0 && this.opcode == 0)
        {
            firstInstr = (byte[])this.activeScripts.elementAt(0);
            if (firstInstr != null)
            {
                this.readInstruction(firstInstr);
            }
        }
    }

    /** Append scripts to the trigger-driven pending queue (does not interrupt). */
    public final void queueScripts(byte[][] scripts)
    {
        // The added scripts wait for the next updateTiming. If the pending queue is not already
        // active, that call switches to it and interrupts the normal queue's running instruction,
        // which is later read again from its start.
        for (int i = 0; i < scripts.length; ++i)
        {
            this.pendingScripts.addElement(scripts[i]);
        }
    }

    /** Drop the current queue and run these scripts immediately. */
    public final void replaceScripts(byte[][] scripts)
    {
        // scripts must hold at least one entry: after the clear, the head is fetched with
        // elementAt(0), which throws on an empty vector. A null first entry leaves the runner idle
        // with opcode 0. An idle runner has its head read by appendScripts already, so it is read
        // here only when an instruction was running.
        final boolean idle = this.opcode == 0;
        this.activeScripts.removeAllElements();
        this.appendScripts(scripts);
        byte[] firstInstr = (byte[])this.activeScripts.elementAt(0);
        if (firstInstr != null)
        {
            if (!idle)
            {
                this.readInstruction(firstInstr);
            }
        }
        else
        {
            this.opcode = 0;
        }
    }

    /**
     * Encode an instruction given as opcode followed by its arguments into the
     * byte form read by {@link #readInstruction(byte[])}.
     */
    public static byte[] encodeInstruction(short[] args)
    {
        // The byte layout for each opcode must match readInstruction field for field. writeShort
        // writes 2 big-endian bytes, writeByte 1 and writeInt 4. A value cast to byte keeps only
        // its low 8 bits, so 200 is stored and read back as -56.
        byte[] encoded = null;
        try
        {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            // args[0] is the opcode; the following entries are its operands, in the order
            // readInstruction reads them.
            short instr = args[0];
            out.writeByte(instr);
            switch (instr)
            {
            case 1:
                out.writeShort(args[1]);
                out.writeShort(args[2]);
                break;
            case 2:
                out.writeShort(args[1]);
                break;
            case 3:
            case 20:
                out.writeByte((byte)args[1]);
                out.writeShort(args[2]);
                out.writeShort(args[3]);
                out.writeShort(args[4]);
                out.writeShort(args[5]);
                out.writeByte((byte)args[6]);
                out.writeShort(args[7]);
                out.writeByte((byte)args[8]);
                out.writeByte((byte)args[9]);
                break;
            case 5:
                out.writeByte((byte)args[1]);
                break;
            case 6:
                out.writeByte((byte)args[1]);
                out.writeShort(args[2]);
                break;
            case 7:
                out.writeByte((byte)args[1]);
                break;
            case 8:
                out.writeByte((byte)args[1]);
                break;
            case 9:
                out.writeByte((byte)args[1]);
                out.writeByte((byte)args[2]);
                out.writeShort(args[3]);
                out.writeShort(args[4]);
                break;
            case 12:
                out.writeByte((byte)args[1]);
                out.writeByte((byte)args[2]);
                break;
            case 15:
                // Seconds are stored as milliseconds in an int. 5 becomes 5000, and even 32767
                // seconds fits in an int.
                out.writeInt(args[1] * 1000);
                break;
            case 16:
                out.writeByte((byte)args[1]);
                out.writeByte((byte)args[2]);
                break;
            case 17:
                out.writeByte((byte)args[1]);
                out.writeByte((byte)args[2]);
                out.writeByte((byte)args[3]);
                break;
            case 18:
                out.writeByte((byte)args[1]);
                out.writeShort(args[2]);
                out.writeShort(args[3]);
                break;
            case 19:
                out.writeShort(args[1]);
                break;
            case 21:
                out.writeByte((byte)args[1]);
                break;
            case 23:
            case 27:
                out.writeByte((byte)args[1]);
                out.writeByte((byte)args[2]);
                out.writeByte((byte)args[3]);
                // Opcodes 23 and 27 store their deadline the same way, as seconds times 1000 in an
                // int that becomes deadline in ms.
                out.writeInt(args[4] * 1000);
                break;
            case 24:
                out.writeByte((byte)args[1]);
                out.writeShort(args[2]);
                break;
            case 25:
                out.writeByte((byte)args[1]);
                out.writeShort(args[2]);
                break;
            case 28:
                out.writeByte((byte)args[1]);
                break;
            case 31:
                out.writeShort(args[1]);
                break;
            case 32:
                out.writeByte((byte)args[1]);
                out.writeByte((byte)args[2]);
                break;
            case 33:
                out.writeByte((byte)args[1]);
                out.writeByte((byte)args[2]);
                out.writeByte((byte)args[3]);
                break;
            case 34:
                out.writeByte((byte)args[1]);
                out.writeByte((byte)args[2]);
                break;
            case 35:
                out.writeByte((byte)args[1]);
                out.writeByte((byte)args[2]);
                out.writeByte((byte)args[3]);
                break;
            case 36:
                out.writeByte((byte)args[1]);
                out.writeByte((byte)args[2]);
                break;
            case 37:
                out.writeByte((byte)args[1]);
                out.writeByte((byte)args[2]);
                out.writeShort(args[3]);
                break;
            case 38:
                // writeByte takes an int and writes its low 8 bits, which gives the same result as
                // the casts in the other cases.
                out.writeByte(args[1]);
                out.writeShort(args[2]);
                break;
            case 40:
                out.writeByte((byte)args[1]);
                out.writeByte((byte)args[2]);
                out.writeShort(args[3]);
                break;
            case 41:
                out.writeByte((byte)args[1]);
                out.writeShort(args[2]);
                out.writeShort(args[3]);
                out.writeShort(args[4]);
                out.writeShort(args[5]);
                break;
            case 42:
                out.writeByte((byte)args[1]);
                out.writeShort(args[2]);
                break;
            case 43:
                out.writeByte((byte)args[1]);
                break;
            case 44:
                out.writeByte((byte)args[1]);
                break;
            case 49:
                out.writeByte((byte)args[1]);
                break;
            case 51:
                out.writeByte((byte)args[1]);
                out.writeByte((byte)args[2]);
                break;
            case 56:
                out.writeByte((byte)args[1]);
                out.writeByte((byte)args[2]);
                out.writeShort(args[3]);
                break;
            // An opcode with no case here is encoded as its opcode byte alone. That is the full
            // form for opcodes whose reads take no operand, such as 4, 10, 11, 13, 22, 26, 29, 30,
            // 39, 57 and 58.
            default:
                break;
            }
            // Stays null only if a write throws an IOException, which is logged below.
            encoded = byteStream.toByteArray();
        }
        catch (IOException ex)
        {
            TextRenderer.log(new StringBuffer().append("EOF at instruction: ").append(args[0]).toString());
            ex.printStackTrace();
        }
        return encoded;
    }

    /** Store the unit index plus one in the first free (zero) slot. */
    private static void fillSlot(byte[] slots, byte value)
    {
        // A null array is ignored, and a full array drops the value. Unit 5 is stored as 6;
        // readers subtract 1 again and treat 0 as the end of the list. (byte)(127 + 1) is -128,
        // which readers skip because it is not positive.
        if (slots != null)
        {
            for (int i = 0; i < slots.length; ++i)
            {
                if (slots[i] == 0)
                {
                    slots[i] = (byte)(value + 1);
                    return;
                }
            }
        }
    }

    /**
     * Reset the static flags for a fresh level.
     */
    public static void resetState()
    {
        // Only these four static fields are reset; scriptName, flags, repeatLimit and loopCount
        // keep their values, as do all per-runner fields.
        ScriptRunner.objectiveDone = false;
        ScriptRunner.gameTitle = null;
        ScriptRunner.inScript = false;
        ScriptRunner.gameOver = false;
    }

    /**
     * Read the next instruction from the byte-packed script stream into the
     * runner's working fields (opcode, targets, deadlines) and run it if it
     * finishes at once.
     *
     * @param instr the script bytes currently at the head of the queue
     * @see #encodeInstruction(short[])
     */
    private void readInstruction(final byte[] instr)
    {
        // elapsedMillis restarts with every instruction, so deadlines count from the read.
        // Instructions that complete at once set finished and return; waiting instructions break
        // out of the switch and reach the reset of finished at the end.
        this.elapsedMillis = 0L;
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(instr);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        try
        {
            // The opcode byte is sign-extended; updateTiming then polls the wait it starts, and
            // draw paints its effect.
            this.opcode = (short)dataInputStream.readByte();
            switch (this.opcode)
            {
            case 1:
            case 30:
                ScriptRunner.inScript = true;
                MapView.getInstance();
                // The move starts from the current view centre. Opcode 30 goes to the point opcode
                // 29 stored in GameController.savedViewX and savedViewY; opcode 1 goes to the
                // two shorts that follow.
                this.startX = MapView.viewX + (MapView.getInstance().viewWidth >> 1);
                MapView.getInstance();
                this.startY = MapView.viewY + (MapView.getInstance().viewHeight >> 1);
                if (this.opcode == 30)
                {
                    this.targetX = GameController.savedViewX;
                    this.targetY = GameController.savedViewY;
                }
                else
                {
                    this.targetX = dataInputStream.readShort();
                    this.targetY = dataInputStream.readShort();
                }
                this.stepCount = 0;
                this.moving = false;
                break;
            case 2:
                this.durationSteps = dataInputStream.readShort();
                this.count = 0;
                break;
            case 3:
            case 20:
            {
                // Operands in order: effect type, frame width, frame height, x, y, variant, frame
                // interval, repeat count and hero number.
                final short effectType = (short)dataInputStream.readByte();
                this.frameWidth = dataInputStream.readShort();
                this.frameHeight = dataInputStream.readShort();
                this.spriteX = dataInputStream.readShort();
                this.spriteY = dataInputStream.readShort();
                this.variant = dataInputStream.readByte();
                this.frameInterval = dataInputStream.readShort();
                // repeatLimit and loopCount are static, so every runner shares them and the
                // last opcode 3 or 20 read sets them.
                ScriptRunner.repeatLimit = dataInputStream.readByte();
                this.heroIndex = (short)dataInputStream.readByte();
                this.frameIndex = 0;
                ScriptRunner.loopCount = 0;
                this.lastFrameTime = System.currentTimeMillis();
                // Type 1 names the image cc_death plus the variant and type 2 cc_impact plus the
                // variant. For example, type 2 variant 1 loads cc_impact1 from Actor.assetDir.
                switch (effectType)
                {
                case 1:
                    this.effectName = "cc_death" + this.variant;
                    break;
                case 2:
                    this.effectName = "cc_impact" + this.variant;
                    break;
                default:
                    break;
                }
                MapView.getInstance();
                // The shake starts from the current view centre and continues the stepIndex left
                // by earlier shakes.
                this.originX = MapView.viewX + (MapView.getInstance().viewWidth >> 1);
                MapView.getInstance();
                this.originY = MapView.viewY + (MapView.getInstance().viewHeight >> 1);
                this.startX = this.originX;
                this.startY = this.originY;
                this.targetX = this.startX + this.stepOffsets[this.stepIndex];
                this.targetY = this.startY + this.stepOffsets[this.stepIndex + 1];
                this.stepCount = 0;
                this.moving = false;
                this.spriteReset = true;
                final Image image = ((ScreenManager)GameCanvas.engine).loadImage(new StringBuffer().append(Actor.assetDir).append(this.effectName).toString());
                if (image != null)
                {
                    GuiManager.log(3, new StringBuffer().append("CMD_DRAW_EXPLOSIONS init OK: ").append(this.effectName).toString());
                    this.effectSprite = new Sprite(image, this.frameWidth, this.frameHeight);
                    MapView.getInstance();
                    final int drawX = this.spriteX - MapView.viewX;
                    MapView.getInstance();
                    this.effectSprite.setPosition(drawX, this.spriteY - MapView.viewY);
                    // Both effect types use the sequence 0, 0, 1, 1, 2, 2, which shows each of
                    // three image frames for two steps.
                    if (effectType == 1)
                    {
                        this.effectSprite.setFrameSequence(new int[]{0, 0, 1, 1, 2, 2});
                    }
                    else
                    {
                        this.effectSprite.setFrameSequence(new int[]{0, 0, 1, 1, 2, 2});
                    }
                    switch (effectType)
                    {
                    case 1:
                        GameCanvas.playSoundOnce("CCdeath.amr");
                        break;
                    case 2:
                        GameCanvas.playSoundOnce("SWimpact.amr");
                        break;
                    default:
                        break;
                    }
                    break;
                }
                // Without the image, the effect is skipped and the instruction ends at once.
                this.finished = true;
                return;
            }
            case 4:
                MapView.getInstance();
                // Opcode 6 clears MapView.dirty again when its deadline passes.
                MapView.dirty = true;
                if (!ScriptRunner.flags[0])
                {
                    ScriptRunner.flags[0] = true;
                }
                if (!ScriptRunner.flags[1])
                {
                    ScriptRunner.flags[1] = true;
                }
                this.finished = true;
                return;
            case 5:
            {
                // Hero number 1 or 2 picks heroes element 0 or 1. The hero is marked firing and
                // visible, and the view shakes until updateTiming sees firing turn false.
                this.heroIndex = (short)dataInputStream.readByte();
                if (this.heroIndex != 1 && this.heroIndex != 2)
                {
                    this.finished = true;
                    return;
                }
                final Actor hero = (Actor)GameController.heroes.elementAt(this.heroIndex - 1);
                hero.firing = true;
                hero.visible = true;
                MapView.getInstance();
                this.originX = MapView.viewX + (MapView.getInstance().viewWidth >> 1);
                MapView.getInstance();
                this.originY = MapView.viewY + (MapView.getInstance().viewHeight >> 1);
                this.startX = this.originX;
                this.startY = this.originY;
                this.targetX = this.startX + this.stepOffsets[this.stepIndex];
                this.targetY = this.startY + this.stepOffsets[this.stepIndex + 1];
                this.stepCount = 0;
                this.moving = false;
                GameCanvas.playSoundOnce("SWfire.amr");
                break;
            }
            case 6:
                // Unpauses actors and starts the chosen hero's bar, which draw paints until the
                // deadline (a short in ms) passes. An invalid hero number still waits for the
                // deadline but draws nothing.
                Actor.paused = false;
                this.heroIndex = (short)dataInputStream.readByte();
                this.deadline = dataInputStream.readShort();
                if (this.heroIndex > 0 && this.heroIndex < 3)
                {
                    final Actor hero = (Actor)GameController.heroes.elementAt(this.heroIndex - 1);
                    hero.startBar();
                }
                break;
            case 7:
            case 8:
                // Both opcodes only record the side; the work is done by the once-a-second polls
                // in updateTiming.
                this.side = (short)dataInputStream.readByte();
                break;
            case 9:
            {
                final byte owner = dataInputStream.readByte();
                final byte unitType = dataInputStream.readByte();
                final short spawnX = dataInputStream.readShort();
                final short spawnY = dataInputStream.readShort();
                // The unit type is looked up through getFaction(owner). The new unit is recorded
                // in the open group unless spawnUnit returns -1.
                final int spawnUnit = UnitData.spawnUnit((short)UnitData.getTableValue(GameState.getFaction(owner), unitType), (short)owner, spawnX, spawnY, true, true);
                if (spawnUnit != -1 && this.openGroup != null)
                {
                    fillSlot(this.openGroup, (byte)spawnUnit);
                }
                this.finished = true;
                return;
            }
            case 10:
                MapView.getInstance().stop(false);
                this.finished = true;
                return;
            case 11:
                MapView.getInstance().stop(true);
                this.finished = true;
                return;
            case 12:
            {
                // Target 1 writes value to data-store key (1, 3) and to GameState.mode, then
                // resets the load stage and reloads the CommandCenter assets. Any other target
                // writes key (1, 4).
                final byte target = dataInputStream.readByte();
                final byte value = dataInputStream.readByte();
                int key = 4;
                if (target == 1)
                {
                    key = 3;
                    GameState.mode = value;
                }
                GameState.getInstance().getDataStore().setInt(1, key, (int)value);
                if (target == 1)
                {
                    CommandCenter.resetLoadStage();
                    CommandCenter.loadAssets();
                }
                this.finished = true;
                return;
            }
            case 13:
                // Writes 7 to data-store key (1, 0); opcode 46 writes the same value after storing
                // its title.
                GameState.getInstance().getDataStore().setInt(1, 0, 7);
                this.finished = true;
                return;
            case 14:
                // Stores a UTF name in the static scriptName, hides the minimap and notifies the
                // engine with code 43. The instruction holds until isActive sees its key, and the
                // opcode 45 timer is paused meanwhile.
                ScriptRunner.scriptName = dataInputStream.readUTF();
                GuiManager.getInstance().hideMinimap();
                ((ScreenManager)GameCanvas.engine).notifyHandler((byte)43);
                break;
            case 15:
                this.deadline = dataInputStream.readInt();
                break;
            case 16:
            {
                final byte owner = dataInputStream.readByte();
                final byte unitType = dataInputStream.readByte();
                // The spawn point comes from config pair owner - 1, so owner 1 uses pair 0. Unlike
                // opcode 9, this passes false for both spawnUnit flags.
                final int[] pair = GameState.getInstance().getConfig().getPair(owner - 1);
                final short spawnX = (short)pair[0];
                final short spawnY = (short)pair[1];
                final int spawnUnit = UnitData.spawnUnit((short)UnitData.getTableValue(GameState.getFaction(owner), unitType), (short)owner, spawnX, spawnY, false, false);
                if (spawnUnit != -1 && this.openGroup != null)
                {
                    fillSlot(this.openGroup, (byte)spawnUnit);
                }
                this.finished = true;
                return;
            }
            case 17:
                // Java evaluates arguments left to right, so the three bytes reach assignSlot in
                // stream order.
                SlotMath.assignSlot(dataInputStream.readByte(), dataInputStream.readByte(), dataInputStream.readByte());
                this.finished = true;
                return;
            case 18:
            {
                // Every active unit on the owner's side is sent to (moveX, moveY): indices from
                // halfCapacity up for owner 2, from 0 otherwise. Units whose field 16777225 is not
                // -1 also get action 4, and fields 16777225 and 16777223 are set to -1.
                final byte owner = dataInputStream.readByte();
                final short moveX = dataInputStream.readShort();
                final short moveY = dataInputStream.readShort();
                short first = 0;
                final short halfCapacity = GameState.getHalfCapacity();
                if (owner == 2)
                {
                    first = halfCapacity;
                }
                for (int i = first; i < first + halfCapacity; ++i)
                {
                    final Actor actor = (Actor)GameController.units.elementAt(i);
                    if (actor.active)
                    {
                        MoveController.getInstance().queueMove((short)i, (short)actor.worldX, (short)actor.worldY, moveX, moveY, false);
                        if (UnitData.getUnitShort(i, 16777225) != -1)
                        {
                            MoveController.getInstance().queueAction((short)i, (short)4);
                            UnitData.setUnitShort(i, 16777225, (short)(-1));
                            UnitData.setUnitShort(i, 16777223, (short)(-1));
                        }
                    }
                }
                this.finished = true;
                return;
            }
            case 19:
                this.durationSteps = dataInputStream.readShort();
                this.count = 0;
                break;
            case 21:
            {
                // Keys 0 to 9 create an empty 15-slot group that replaces any group under that key
                // and becomes the open group for recording spawns. Any other key changes nothing.
                final byte key = dataInputStream.readByte();
                if (key >= 0 && key < 10)
                {
                    final byte[] slots = new byte[15];
                    this.openGroup = slots;
                    this.groupMap.put(new Byte(key), slots);
                }
                this.finished = true;
                return;
            }
            case 22:
                if (this.openGroup != null)
                {
                    // Closing the group stops further spawns from being recorded; the group stays
                    // in groupMap.
                    this.openGroup = null;
                }
                this.finished = true;
                return;
            case 23:
            case 27:
            {
                this.side = (short)dataInputStream.readByte();
                this.groupKey = dataInputStream.readByte();
                this.unitIndex = dataInputStream.readByte();
                this.deadline = dataInputStream.readInt();
                final byte[] slots = (byte[])this.groupMap.get(new Byte(this.groupKey));
                boolean hasTarget = false;
                // unitIndex must be 0 to heroes.size() - 3, naming hero slot unitIndex + 2. With
                // no such hero, or no group under groupKey, the instruction ends at once without
                // orders.
                if (slots != null && this.unitIndex >= 0 && this.unitIndex < GameController.heroes.size() - 2)
                {
                    hasTarget = true;
                    final Actor hero = (Actor)GameController.heroes.elementAt(this.unitIndex + 2);
                    for (int i = 0; i < slots.length; ++i)
                    {
                        if (slots[i] > 0 && slots[i] <= GameState.getHalfCapacity() << 1)
                        {
                            final int unit = slots[i] - 1;
                            final Actor actor = (Actor)GameController.units.elementAt(unit);
                            if (actor.active)
                            {
                                MoveController.getInstance().queueMove((short)unit, (short)actor.worldX, (short)actor.worldY, (short)hero.worldX, (short)hero.worldY, false);
                                if (UnitData.getUnitShort(unit, 16777225) != -1)
                                {
                                    MoveController.getInstance().queueAction((short)unit, (short)4);
                                    UnitData.setUnitShort(unit, 16777225, (short)(-1));
                                    UnitData.setUnitShort(unit, 16777223, (short)(-1));
                                }
                            }
                        }
                    }
                }
                if (!hasTarget)
                {
                    this.finished = true;
                    return;
                }
                // Opcode 27 ends after giving the orders once. Opcode 23 stays and keeps
                // re-ordering lagging units from updateTiming.
                if (this.opcode == 27)
                {
                    this.finished = true;
                    return;
                }
                break;
            }
            case 24:
            {
                final byte owner = dataInputStream.readByte();
                final short target = dataInputStream.readShort();
                final short goalX;
                final short goalY;
                // When SlotMath.isHighByteZero(target) holds, target is a unit index, and a unit
                // that belongs to owner ends the instruction without orders. Otherwise its
                // low byte is a hero slot, and only owner 1 with slot 1 or owner 2 with slot 0 is
                // accepted.
                if (SlotMath.isHighByteZero(target))
                {
                    final Actor actor = (Actor)GameController.units.elementAt(target);
                    if (actor.getOwner(actor.index) == owner)
                    {
                        this.finished = true;
                        return;
                    }
                    goalX = (short)actor.worldX;
                    goalY = (short)actor.worldY;
                }
                else
                {
                    final short heroSlot = (short)(target & 0xff);
                    if ((owner != 1 || heroSlot != 1) && (owner != 2 || heroSlot != 0))
                    {
                        this.finished = true;
                        return;
                    }
                    final Actor hero = (Actor)GameController.heroes.elementAt(heroSlot);
                    goalX = (short)hero.worldX;
                    goalY = (short)hero.worldY;
                }
                short first = 0;
                final short halfCapacity = GameState.getHalfCapacity();
                if (owner == 2)
                {
                    first = halfCapacity;
                }
                // Every active unit on the owner's side moves to the goal and is given target,
                // passed as the raw short including its high byte.
                for (int i = first; i < first + halfCapacity; ++i)
                {
                    final Actor actor = (Actor)GameController.units.elementAt(i);
                    if (actor.active)
                    {
                        MoveController.getInstance().queueMove((short)i, (short)actor.worldX, (short)actor.worldY, goalX, goalY, false);
                        MoveController.getInstance().queueTarget((short)i, target);
                    }
                }
                this.finished = true;
                return;
            }
            case 25:
            {
                this.groupKey = dataInputStream.readByte();
                final short target = dataInputStream.readShort();
                final short goalX;
                final short goalY;
                // Same target rules as opcode 24, except that hero slot 0 or 1 is always accepted
                // and the orders go to the units in group groupKey.
                if (SlotMath.isHighByteZero(target))
                {
                    final Actor actor = (Actor)GameController.units.elementAt(target);
                    goalX = (short)actor.worldX;
                    goalY = (short)actor.worldY;
                }
                else
                {
                    final short heroSlot = (short)(target & 0xff);
                    if (heroSlot != 0 && heroSlot != 1)
                    {
                        this.finished = true;
                        return;
                    }
                    final Actor hero = (Actor)GameController.heroes.elementAt(heroSlot);
                    goalX = (short)hero.worldX;
                    goalY = (short)hero.worldY;
                }
                final byte[] slots = (byte[])this.groupMap.get(new Byte(this.groupKey));
                if (slots != null)
                {
                    for (int i = 0; i < slots.length; ++i)
                    {
                        if (slots[i] > 0 && slots[i] <= GameState.getHalfCapacity() << 1)
                        {
                            final int unit = slots[i] - 1;
                            final Actor actor = (Actor)GameController.units.elementAt(unit);
                            if (actor.active)
                            {
                                MoveController.getInstance().queueMove((short)unit, (short)actor.worldX, (short)actor.worldY, goalX, goalY, false);
                                MoveController.getInstance().queueTarget((short)unit, target);
                            }
                        }
                    }
                }
                this.finished = true;
                return;
            }
            case 26:
                this.armed = true;
                this.finished = true;
                return;
            case 28:
            {
                // Replaces group 0 with a group of halfCapacity slots holding the owner's
                // currently active units, and makes it the open group so later spawns join it too.
                // With halfCapacity 20, owner 2 and active units 21 and 25, the slots hold 22 and
                // 26.
                final byte owner = dataInputStream.readByte();
                short first = 0;
                final short halfCapacity = GameState.getHalfCapacity();
                final byte[] slots = new byte[halfCapacity];
                this.openGroup = slots;
                this.groupMap.put(new Byte((byte)0), slots);
                if (owner == 2)
                {
                    first = halfCapacity;
                }
                for (int i = first; i < first + halfCapacity; ++i)
                {
                    final Actor actor = (Actor)GameController.units.elementAt(i);
                    if (actor.active)
                    {
                        fillSlot(slots, (byte)i);
                    }
                }
                this.finished = true;
                return;
            }
            case 29:
                MapView.getInstance();
                // Saves the current view centre for opcode 30 to return to.
                GameController.savedViewX = MapView.viewX + (MapView.getInstance().viewWidth >> 1);
                MapView.getInstance();
                GameController.savedViewY = MapView.viewY + (MapView.getInstance().viewHeight >> 1);
                this.finished = true;
                return;
            case 31:
                // Writes threshold to data-store key (3, 9), the value whose bit 0x10 is cleared
                // by opcode 49's trigger.
                this.threshold = dataInputStream.readShort();
                GameState.getInstance().getDataStore().setInt(3, 9, (int)this.threshold);
                this.finished = true;
                return;
            case 32:
                // Operands for the capture waits: side and hero selector; opcode 33 below also
                // reads a byte threshold for tile field 7.
                this.side = (short)dataInputStream.readByte();
                this.unitIndex = dataInputStream.readByte();
                break;
            case 33:
                this.side = (short)dataInputStream.readByte();
                this.unitIndex = dataInputStream.readByte();
                this.threshold = (short)dataInputStream.readByte();
                break;
            case 34:
            {
                final byte owner = dataInputStream.readByte();
                this.unitIndex = dataInputStream.readByte();
                // Owner 1 gives the hero at unitIndex + 2 state 2, a positive fullMeter and its
                // income as signed income. Owner 2 gives state 3 and the negated values, and any other
                // owner leaves state 4 with zero offsets. States 2 and 3 are what the capture
                // waits of opcodes 7, 23, 32 and 33 accept.
                final int heroSlot = this.unitIndex + 2;
                if (heroSlot > 1 && heroSlot < GameController.heroes.size())
                {
                    if (owner == 1)
                    {
                        TileAccess.writeTileField(heroSlot, 2, (short)2);
                        TileAccess.writeTileField(heroSlot, 3, (short)MapView.getInstance().fullMeter);
                        TileAccess.writeTileField(heroSlot, 0, (short)1);
                        MapView.getInstance().signedIncome[this.unitIndex] = MapView.getInstance().income[this.unitIndex];
                    }
                    else if (owner == 2)
                    {
                        TileAccess.writeTileField(heroSlot, 2, (short)3);
                        TileAccess.writeTileField(heroSlot, 3, (short)(-MapView.getInstance().fullMeter));
                        TileAccess.writeTileField(heroSlot, 0, (short)2);
                        MapView.getInstance().signedIncome[this.unitIndex] = -MapView.getInstance().income[this.unitIndex];
                    }
                    else
                    {
                        TileAccess.writeTileField(heroSlot, 2, (short)4);
                        TileAccess.writeTileField(heroSlot, 3, (short)0);
                        TileAccess.writeTileField(heroSlot, 0, (short)0);
                        MapView.getInstance().signedIncome[this.unitIndex] = 0;
                    }
                }
                this.finished = true;
                return;
            }
            case 35:
            {
                final byte owner = dataInputStream.readByte();
                this.unitIndex = dataInputStream.readByte();
                this.threshold = (short)dataInputStream.readByte();
                // Only hero slots 2 to heroes.size() - 1 with a threshold below 5 are changed;
                // otherwise the instruction ends without effect. Tile field 6 and both upgrade
                // times are then set the same way for every owner.
                final int heroSlot = this.unitIndex + 2;
                if (heroSlot > 1 && heroSlot < GameController.heroes.size() && this.threshold < 5)
                {
                    final int levelStep = GameState.getInstance().getConfig().levels[35];
                    // income grows by levelStep for each level from the current one up to
                    // threshold, before the offset is copied from it. Level 1 to 3 with a step of
                    // 10 adds 20. A lower threshold adds nothing but still sets the level.
                    for (int level = TileAccess.readTileField(heroSlot, 7); level < this.threshold; ++level)
                    {
                        MapView.getInstance().income[this.unitIndex] += levelStep;
                    }
                    if (owner == 1)
                    {
                        TileAccess.writeTileField(heroSlot, 2, (short)2);
                        TileAccess.writeTileField(heroSlot, 3, (short)MapView.getInstance().fullMeter);
                        TileAccess.writeTileField(heroSlot, 0, (short)1);
                        TileAccess.writeTileField(heroSlot, 7, this.threshold);
                        MapView.getInstance().signedIncome[this.unitIndex] = MapView.getInstance().income[this.unitIndex];
                    }
                    else if (owner == 2)
                    {
                        TileAccess.writeTileField(heroSlot, 2, (short)3);
                        TileAccess.writeTileField(heroSlot, 3, (short)(-MapView.getInstance().fullMeter));
                        TileAccess.writeTileField(heroSlot, 0, (short)2);
                        TileAccess.writeTileField(heroSlot, 7, this.threshold);
                        MapView.getInstance().signedIncome[this.unitIndex] = -MapView.getInstance().income[this.unitIndex];
                    }
                    else
                    {
                        TileAccess.writeTileField(heroSlot, 2, (short)4);
                        TileAccess.writeTileField(heroSlot, 3, (short)0);
                        TileAccess.writeTileField(heroSlot, 0, (short)0);
                        TileAccess.writeTileField(heroSlot, 7, this.threshold);
                        MapView.getInstance().signedIncome[this.unitIndex] = 0;
                    }
                    TileAccess.writeTileField(heroSlot, 6, (short)100);
                    MapView.getInstance().upgradeStart[this.unitIndex] = Integer.MAX_VALUE;
                    MapView.getInstance().upgradeEnd[this.unitIndex] = Integer.MAX_VALUE;
                }
                this.finished = true;
                return;
            }
            case 36:
                // Operands for the base-level wait: side and a byte threshold.
                this.side = (short)dataInputStream.readByte();
                this.threshold = (short)dataInputStream.readByte();
                break;
            case 37:
                // side and threshold pick the trainedByType entry that updateTiming checks, and
                // limit is the count to reach.
                this.side = (short)dataInputStream.readByte();
                this.threshold = (short)dataInputStream.readByte();
                this.limit = dataInputStream.readShort();
                break;
            case 38:
                this.side = (short)dataInputStream.readByte();
                this.threshold = dataInputStream.readShort();
                break;
            case 39:
                ScriptRunner.objectiveDone = false;
                break;
            case 40:
                this.side = (short)dataInputStream.readByte();
                // For side 1 or 2, sets a resource directly. Type 0 is steam and type 2 iron.
                // Types 1 and 3 store base steam or iron income at index side - 1 and then
                // recompute the income. Any other side reads nothing further and the instruction
                // ends.
                if (this.side > 0 && this.side < 3)
                {
                    final byte statType = dataInputStream.readByte();
                    this.threshold = dataInputStream.readShort();
                    switch (statType)
                    {
                    case 0:
                        GameState.setSteam(this.side, this.threshold);
                        break;
                    case 1:
                        GameState.getInstance().baseSteamIncome[this.side - 1] = this.threshold;
                        GameState.updateSteamIncome(this.side);
                        break;
                    case 2:
                        GameState.setIron(this.side, this.threshold);
                        break;
                    case 3:
                        GameState.getInstance().baseIronIncome[this.side - 1] = this.threshold;
                        GameState.updateIronIncome(this.side);
                        break;
                    default:
                        break;
                    }
                }
                this.finished = true;
                return;
            case 41:
                // Box operands in order: minimum x, minimum y, maximum x, maximum y.
                this.side = (short)dataInputStream.readByte();
                this.threshold = dataInputStream.readShort();
                this.limit = dataInputStream.readShort();
                this.maxX = dataInputStream.readShort();
                this.maxY = dataInputStream.readShort();
                break;
            case 42:
                this.side = (short)dataInputStream.readByte();
                this.threshold = dataInputStream.readShort();
                break;
            case 43:
                // A value of 1 shows the minimap; any other value hides it.
                this.threshold = (short)dataInputStream.readByte();
                if (this.threshold == 1)
                {
                    GuiManager.getInstance().showMinimap();
                }
                else
                {
                    GuiManager.getInstance().hideMinimap();
                }
                this.finished = true;
                return;
            case 44:
                // Waits only for a unit index from 0 to levels[2] - 1 that is in state 4 right
                // now. A negative or out-of-range index, or a unit not in that state, ends the
                // instruction at once.
                this.threshold = (short)dataInputStream.readByte();
                if (this.threshold > -1)
                {
                    final MapData config = GameState.getInstance().getConfig();
                    if (this.threshold < config.levels[2])
                    {
                        if (UnitData.getUnitShort(this.threshold, 16777222) != 4)
                        {
                            this.finished = true;
                            return;
                        }
                        break;
                    }
                }
                this.finished = true;
                return;
            case 45:
                // Layout: delay, script count, then each script as a short length followed by its
                // bytes; limit and maxX hold the count and each length. A second opcode 45
                // replaces the stored set and restarts scriptTimer, so only the latest set fires.
                this.timedPending = true;
                this.delay = dataInputStream.readShort();
                this.limit = dataInputStream.readShort();
                this.timedScripts = new byte[this.limit][];
                for (int i = 0; i < this.limit; ++i)
                {
                    this.maxX = dataInputStream.readShort();
                    this.timedScripts[i] = new byte[this.maxX];
                    dataInputStream.read(this.timedScripts[i]);
                }
                this.scriptTimer = 0L;
                this.finished = true;
                return;
            case 46:
                // Stores a UTF title in the static gameTitle and writes 7 to data-store key (1,
                // 0).
                ScriptRunner.gameTitle = dataInputStream.readUTF();
                GameState.getInstance().getDataStore().setInt(1, 0, 7);
                this.finished = true;
                return;
            case 47:
            {
                // A box and its scripts become a MapBlock. updateTiming inserts the scripts at the
                // queue front once a first-side unit in state 4 enters the box. The script list
                // uses the same layout as opcode 45: a count, then a length and bytes for each
                // script.
                this.threshold = dataInputStream.readShort();
                this.limit = dataInputStream.readShort();
                this.maxX = dataInputStream.readShort();
                this.maxY = dataInputStream.readShort();
                final byte[][] zoneScripts = new byte[dataInputStream.readShort()][];
                for (int i = 0; i < zoneScripts.length; ++i)
                {
                    zoneScripts[i] = new byte[dataInputStream.readShort()];
                    dataInputStream.read(zoneScripts[i]);
                }
                final MapBlock mapBlock = new MapBlock(this.threshold, this.limit, this.maxX, this.maxY, zoneScripts);
                this.queuedTasks.addElement(mapBlock);
                this.finished = true;
                return;
            }
            case 48:
            {
                // Hands length-prefixed route scripts and the threshold operand to the skirmish AI
                // of MoveController's session.
                this.threshold = dataInputStream.readShort();
                final byte[][] routes = new byte[dataInputStream.readShort()][];
                for (int i = 0; i < routes.length; ++i)
                {
                    routes[i] = new byte[dataInputStream.readShort()];
                    dataInputStream.read(routes[i]);
                }
                MoveController.getInstance().session.skirmishAI.addScript(routes, this.threshold);
                this.finished = true;
                return;
            }
            case 49:
                this.pendingFlag = true;
                // updateTiming clears bit 0x10 of value (3, 9) once getBaseLevel(1) reaches this
                // count.
                this.pendingCount = dataInputStream.readByte();
                this.finished = true;
                return;
            case 50:
                // The stored scripts replace the queue once no first-side unit is in state 4; a
                // later opcode 50 overwrites them.
                this.objectivePending = true;
                this.objectiveTasks = new byte[dataInputStream.readShort()][];
                for (int i = 0; i < this.objectiveTasks.length; ++i)
                {
                    this.objectiveTasks[i] = new byte[dataInputStream.readShort()];
                    dataInputStream.read(this.objectiveTasks[i]);
                }
                this.finished = true;
                return;
            case 51:
                // Marks the player as the winner and saves campaign progress using the two byte
                // operands.
                this.threshold = (short)dataInputStream.readByte();
                this.limit = (short)dataInputStream.readByte();
                GameController.playerWon = true;
                MenuScreen2.saveCampaignProgress(this.threshold, this.limit);
                this.finished = true;
                return;
            case 52:
                // Opcode 52 registers scripts for when side 2's base health reaches 0, and opcode
                // 53 for side 1's; updateTiming appends them.
                this.trackingA = true;
                this.pendingA = new byte[dataInputStream.readShort()][];
                for (int i = 0; i < this.pendingA.length; ++i)
                {
                    this.pendingA[i] = new byte[dataInputStream.readShort()];
                    dataInputStream.read(this.pendingA[i]);
                }
                this.finished = true;
                return;
            case 53:
                this.trackingB = true;
                this.pendingB = new byte[dataInputStream.readShort()][];
                for (int i = 0; i < this.pendingB.length; ++i)
                {
                    this.pendingB[i] = new byte[dataInputStream.readShort()];
                    dataInputStream.read(this.pendingB[i]);
                }
                this.finished = true;
                return;
            case 56:
                // Operands for the resource wait: side, resource type as a byte and required level
                // as a short.
                this.side = (short)dataInputStream.readByte();
                this.threshold = (short)dataInputStream.readByte();
                this.limit = dataInputStream.readShort();
                break;
            case 57:
                // Disarms the steam check of opcode 26 and sets the static gameOver.
                this.armed = false;
                ScriptRunner.gameOver = true;
                this.finished = true;
                return;
            case 58:
                this.finished = true;
                // Ends at once after setting MapView's stopped flag.
                MapView.getInstance().stopped = true;
                return;
            default:
                break;
            }
        }
        catch (Exception ex)
        {
            // A short or malformed instruction is logged and continues on the waiting path, with
            // finished cleared and opcode keeping the byte already read.
            TextRenderer.log(new StringBuffer().append("EOF Exception during instruction [").append(this.opcode)
                    .append("]").toString());
            ex.printStackTrace();
        }
        // Reached only by waiting instructions, which break out of the switch, and by read errors;
        // updateTiming's poll later sets finished again.
        this.finished = false;
    }

    /**
     * Tells whether the current instruction holds the input. Opcode 14 also
     * finishes when bit 0 of {@code keys} is set and key -1 is down.
     */
    public final boolean isActive(final int keys)
    {
        // Returns false when idle (opcode 0) and for the listed opcodes. Every other opcode
        // returns true, including the camera moves, tick counts, effects, hero waits 5 and 6, and
        // any unknown opcode.
        switch (this.opcode)
        {
        case 0:
        case 7:
        case 8:
        case 9:
        case 15:
        case 16:
        case 17:
        case 18:
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 31:
        case 32:
        case 33:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 42:
        case 43:
        case 44:
        case 45:
        case 47:
        case 48:
        case 50:
        case 51:
        case 52:
        case 53:
        case 56:
        case 57:
            return false;
        case 14:
            // Setting finished lets the next updateTiming remove opcode 14. The engine receives
            // code 5, and MapView.stopped is set.
            if ((keys & 0x1) == 0x1 && GameCanvas.isKeyDown(-1))
            {
                this.finished = true;
                ((ScreenManager)GameCanvas.engine).notifyHandler((byte)5);
                MapView.getInstance().stopped = true;
            }
            return true;
        default:
            return true;
        }
    }
}
