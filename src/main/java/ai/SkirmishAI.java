/*
 * Drives a computer opponent by loading byte-encoded scripts into separate lists by kind and
 * running each list on its own clock whenever refresh is called. Scripts come either from resource
 * files through loadAI, which picks a file for the level from a summary, or one at a time through
 * addScript; both paths end in loadScript, which sorts them by type code. Team and timer scripts
 * run when their elapsed counters pass static periods shared by every instance. Group scripts run
 * after an attack-alert check, while condition and tactic scripts run whenever their own tick
 * reports them due. Helpers score forces by summing table-based unit damage and dividing by nearby
 * damage, as a ratio scaled by 1024.
 */
package ai;

import actor.GameState;
import actor.UnitData;
import app.game.MenuScreen;
import core.TextRenderer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

/**
 * Owns the script lists and the timing counters; refresh is the per-update entry point and must
 * follow loadAI or addScript, since the periods stay at zero until one of them runs.
 */
public final class SkirmishAI extends TimedBehavior {
    
    /**
     * EconomyScript instances (type 0), each run once per scriptPeriod.
     */
    private Vector teamScripts; 
    private Vector timerScripts; // scripts that must be checked and run every certain amount of ms
    /**
     * SequenceRunner instances (type 3), checked on every refresh and run when their tick returns
     * true.
     */
    private Vector conditionScripts;
    /**
     * HoldingAreaController and GroupAttackScript instances (types 4 and 5), handled as
     * ScheduledTask and run on their own tick.
     */
    private Vector tacticScripts;
    /**
     * ScriptedStrategy instances (type 2); each position in this list equals the index passed to
     * its constructor from groupCount, which is what getGroupX and getGroupY rely on.
     */
    private Vector groupScripts;
    /**
     * Milliseconds since the previous refresh, handed to each tick call.
     */
    public long elapsedTime;
    /**
     * Recomputed on every group check; it stays false unless a commander type has been chosen.
     */
    public boolean attackAlert;
    private Vector steps;
    public byte claimingGroup;
    /**
     * Next index to give a ScriptedStrategy; incremented only after the script is added.
     */
    private byte groupCount;
    public Vector unitListeners; // classes should register themselves with this AI class if they are interested in unit events
    public Vector groupListeners;
    /**
     * Compared against computeRatio output, which is scaled by 1024, so 1500 means own damage
     * about 1.46 times the nearby damage.
     */
    private int attackThreshold; // on what computed ratio should an alarm be raised?
    // how frequently should the AI classes refresh themselves and check the state of things
    private static long[] timerPeriods = {2000, 4000, 5000};
    private static long[] scriptPeriods = {2000, 5000, 7000};
    /**
     * Zero entries make the group check run on any refresh where some time has passed, because the
     * test uses a strict greater-than.
     */
    private static long[] checkPeriods = {0, 0, 0};
    /**
     * Per-instance counters that collect elapsed time and reset to 0 when their period is passed.
     */
    private long timerElapsed;
    private long checkElapsed;
    private long scriptElapsed;
    /**
     * Static, so a later load by any instance replaces the periods used by all of them.
     */
    private static long timerPeriod;
    private static long checkPeriod;
    private static long scriptPeriod;
    public boolean globalSos;
    private boolean loaded;
    /**
     * Static and set once: -1 means no commander chosen yet, and initCommander keeps the first
     * pick for every instance.
     */
    private static byte commanderType = -1;
    /**
     * Read from config entries 25 to 28 when a type 4 or 5 script is loaded; zero until then.
     */
    public short enemyBaseY, enemyBaseX, homeBaseY, homeBaseX;
    
    /**
     * Only builds empty lists and resets counters; the steps vector is kept and passed to each
     * EconomyScript on load.
     */
    public SkirmishAI(Vector steps_) {
        unitListeners = new Vector();
        groupListeners = new Vector();
        groupCount = 0;
        attackThreshold = 1500;
        loaded = false;
        timerElapsed = 0;
        checkElapsed = 0;
        scriptElapsed = 0;
        attackAlert = false;
        claimingGroup = -1;
        // initialize components
        teamScripts = new Vector();
        timerScripts = new Vector();
        conditionScripts = new Vector();
        tacticScripts = new Vector();
        groupScripts = new Vector();
        this.steps = steps_;              
        
    } // end Constructor
    
    /**
     * Picks one of three presets, column type when it is 0 to 2 and otherwise a random one, then
     * sets all three static periods when index is -1 or only the one named by index (0 script, 1
     * timer, 2 check). For example type 1 with index -1 gives periods of 5000, 4000 and 0 ms.
     */
    private void initTimers(short index, byte type) {
        // Setting this first stops addScript from reinitialising timers on later calls.
        loaded = true;
        Random random = new Random();       
        int iIndex;
        if ( type > -1 && type < 3 ) {
            iIndex = type;
        } else {
            // Math.abs before the modulus keeps the result in 0 to 2 for the nextInt values it
            // handles.
            iIndex = Math.abs(random.nextInt()) % 3;
        }
        // Index values other than -1 and 0 to 2 change no period but still mark the AI as loaded.
        if ( index == -1 ) {
            scriptPeriod = scriptPeriods[iIndex];
            timerPeriod = timerPeriods[iIndex];
            checkPeriod = checkPeriods[iIndex];
        } else {
            switch(index) {
                case 0: scriptPeriod = scriptPeriods[iIndex]; break;
                case 1: timerPeriod = timerPeriods[iIndex]; break;
                case 2: checkPeriod = checkPeriods[iIndex]; break;
            }
        }
                
    }
    
    
    
    /**
     * Converts seconds to milliseconds, so val 3 gives a 3000 ms period; int arithmetic holds any
     * short times 1000.
     */
    public static void setPeriod(short index, short val) {
        switch(index) {
            case 0: scriptPeriod = val*1000; break;
            case 1: timerPeriod = val*1000; break;
            case 2: checkPeriod = val*1000; break;
        }
    } // end setPeriod
    

    /**
     * Chooses a random row of commanderStats; with three rows the result is 0, 1 or 2.
     */
    private static void initCommander() {
        if ( commanderStats == null ) return;
        // An already chosen type is kept, so repeated loads and addScript calls leave it
        // unchanged.
        if ( commanderType != -1 ) return;
        Random random = new Random();
        int index = Math.abs(random.nextInt()) % commanderStats.length;
        commanderType = (byte) index;
        TextRenderer.log("Commander type is "+commanderType);
    }
    
    /**
     * Duplicate registrations are ignored by the contains check.
     */
    public final void addUnitListener(CaptureScript listener) {
        // make sure it's not there already
        if ( unitListeners.contains(listener) ) return;
        unitListeners.addElement(listener);
    }
    
    public final void removeUnitListener(CaptureScript listener) {
        if ( unitListeners.contains(listener) ) unitListeners.removeElement(listener);
    }
    
    public final void addGroupListener(ScriptedStrategy listener) {
        if ( groupListeners.contains(listener) ) return;
        groupListeners.addElement(listener);
    }
    
    public final void removeGroupListener(ScriptedStrategy listener) {
        if ( groupListeners.contains(listener) ) groupListeners.removeElement(listener);
    }
    
    /**
     * Builds the handler for one script from its type code, lets it parse the instructions with a
     * reference to this AI, and appends it to the matching list; unknown type codes are dropped
     * and a null script is only logged.
     */
    private void loadScript(byte[][] script_, short type_, Vector steps) {
        if ( script_ == null ) {
            TextRenderer.log("Unable to load script.");
            return;
        }
        TextRenderer.log("loading "+type_);
        if ( type_ == 0 ) { // team script
            EconomyScript teamScript = new EconomyScript(steps);
            teamScript.loadCommands(script_, this);
            teamScripts.addElement(teamScript);            
        } else if ( type_ == 2 ) { // group script
            // groupCount is used as this strategy's index before it is incremented, keeping
            // indices equal to list positions.
            ScriptedStrategy tacticScript = new ScriptedStrategy(groupCount);
            tacticScript.loadScript(script_, this);           
            groupScripts.addElement(tacticScript);
            groupCount++;            
        } else if ( type_ == 1 ) { // timer script
            CaptureScript timerScript = new CaptureScript();
            timerScript.loadScript(script_, this);
            timerScripts.addElement(timerScript);
        } else if ( type_ == 3 ) { // condition script
            SequenceRunner combatScript = new SequenceRunner();
            combatScript.loadCommands(script_, this);
            conditionScripts.addElement(combatScript);
        } else if ( type_ == 4 ) { // holding area management
            HoldingAreaController holdingScript = new HoldingAreaController();
            holdingScript.loadCommands(script_, this);
            tacticScripts.addElement(holdingScript);
            // Holding-area and group-attack scripts both copy the same four config entries, so
            // loading either sets the base positions the same way.
            this.enemyBaseY = (short) GameState.getInstance().getConfig().levels[26];
            this.enemyBaseX = (short) GameState.getInstance().getConfig().levels[25];
            this.homeBaseY = (short) GameState.getInstance().getConfig().levels[28];
            this.homeBaseX = (short) GameState.getInstance().getConfig().levels[27];
        } else if ( type_ == 5 ) { // group attack management
            GroupAttackScript attackScript = new GroupAttackScript();
            attackScript.loadCommands(script_, this);
            tacticScripts.addElement(attackScript);
            this.enemyBaseY = (short) GameState.getInstance().getConfig().levels[26];
            this.enemyBaseX = (short) GameState.getInstance().getConfig().levels[25];
            this.homeBaseY = (short) GameState.getInstance().getConfig().levels[28];
            this.homeBaseX = (short) GameState.getInstance().getConfig().levels[27];
        }                
    } // end loadScripts()
    
    /**
     * Adds the time since the last call to all three counters, then runs timer scripts, team
     * scripts and the group check in that order as each counter passes its period. Condition and
     * tactic scripts follow on every call. Any exception stops the rest of that refresh and is
     * only logged, with counters already reset.
     */
    public final void refresh() {
        long diff = getElapsedMillis();
        elapsedTime = diff;
        timerElapsed += diff;
        scriptElapsed += diff;
        checkElapsed += diff;
        try {
            if ( timerElapsed > timerPeriod ) {
                // Resetting to 0 rather than subtracting the period drops any overshoot, so runs
                // drift later by up to one refresh.
                timerElapsed = 0;
                for (int i = 0; i < timerScripts.size(); i++) {
                    CaptureScript timerScript = (CaptureScript) timerScripts.elementAt(i);                
                    timerScript.execute(this);
                }                
            }

            if ( scriptElapsed > scriptPeriod ) { 
                scriptElapsed = 0;
                for (int i = 0; i < teamScripts.size(); i++) {
                    EconomyScript teamScript = (EconomyScript) teamScripts.elementAt(i);
                    teamScript.execute(this);
                }
            }

            // The attack alert is rebuilt here before the group scripts run, so they see the value
            // for this check.
            if ( checkElapsed > checkPeriod ) {
                checkElapsed = 0;                
                // Counts every unit held by all group strategies, used against the commander's
                // third stat.
                int numberUnits = 0;
                Vector units = null;
                if ( groupScripts != null ) { // calculate engagement ratio between attackers and defenders
                    for (int j = 0; j < groupScripts.size(); j++) {
                        ScriptedStrategy sstrategy = (ScriptedStrategy) groupScripts.elementAt(j);
                        if ( sstrategy != null && sstrategy.units != null ) {
                            numberUnits += sstrategy.units.size();
                        }
                    }
                    // get all units on this side of the team that are engaged in combat                
                    units = getAllUnits();
                    // Cleared on each check; without a chosen commander it remains false.
                    attackAlert = false;
                    if ( commanderStats != null && commanderType != -1 ) {
                        // With commander type 0 the stat is 12, so 12 or more grouped units raise
                        // the alert directly.
                        if ( numberUnits >= getCommanderStat((byte) 2) ) {
                            attackAlert = true;
                        } else {
                            if ( units != null ) {
                                // Scores grouped ground damage against the active units of the
                                // half of the unit table chosen by the first unit's side, inside a
                                // box of 400 around (360, 360), so from -40 to 760 on each axis.
                                int ratio = getEngagementRatio(units, 360, 360, 400);
                                // Needs both a ratio above the threshold and at least three
                                // grouped units; an empty box gives Integer.MAX_VALUE and passes
                                // the ratio test.
                                if ( ratio > attackThreshold && units.size() >= 3 ) {
                                    attackAlert = true;
                                }
                            }
                        }                    
                    }
                }
                // Group scripts run on every check even when the alert code above was skipped.
                for (int j = 0; j < groupScripts.size(); j++) {
                    ScriptedStrategy tacticScript = (ScriptedStrategy) groupScripts.elementAt(j);
                    tacticScript.execute(this);
                }
            
            }

            // execute interrupt scripts
            for (int i = 0; i < conditionScripts.size(); i++) {
                // tick receives the same elapsed time given to this refresh, so each script keeps
                // its own schedule.
                SequenceRunner combatScript = (SequenceRunner) conditionScripts.elementAt(i);        
                if ( combatScript.tick(elapsedTime) ) {
                    combatScript.execute(this);
                }            
            }            
            
            // Casting to ScheduledTask lets both holding-area and group-attack handlers share this
            // loop.
            for (int i = 0; i < tacticScripts.size(); i++) {
                ScheduledTask tacticScript = (ScheduledTask) tacticScripts.elementAt(i);
                if ( tacticScript.tick(elapsedTime) ) {
                    tacticScript.execute(this);
                }            
            }
        } catch(Exception ex) {    
            TextRenderer.log("##################### Exception!!!!!!!!!");
            ex.printStackTrace();
        }                
    } // refresh()
    
    /**
     * Flattens the unit entries of all group strategies into a new vector, in list order.
     */
    public final Vector getAllUnits() {
        Vector units = new Vector();
        // populate the units array with ShortValues
        if ( groupScripts != null ) {
            for (int j = 0; j < groupScripts.size(); j++) {
                ScriptedStrategy sstrategy = (ScriptedStrategy) groupScripts.elementAt(j);
                if ( sstrategy.units != null ) {
                    for (int k = 0; k < sstrategy.units.size(); k++) {
                        ShortValue sv = (ShortValue) sstrategy.units.elementAt(k);
                        units.addElement(sv);
                    }
                }
            }
        }
        // An empty result becomes null, so callers test for null instead of size.
        if ( units.size() > 0 ) return units;
        return null;
    }
    
    /**
     * Returns -1 on any read failure, which callers cannot tell apart from a stored -1.
     */
    public static byte readByteOrDefault(DataInputStream input) {
        try {
            return input.readByte();
        } catch (IOException ex) {
            ex.printStackTrace();
            TextRenderer.log("Unable to return byte");
            return -1;
        }        
    }      
    
    /**
     * Copies every remaining byte of the stream; reaching end of stream is the normal way out of
     * the loop.
     */
    public static byte[] readAllBytes(DataInputStream input) {
        ByteArrayOutputStream byteStream = null;
        byte[] result = null;
        try {
            byteStream = new ByteArrayOutputStream();
            while (true) {                
                // EOFException ends this loop and yields the bytes read so far; any other
                // IOException makes the result null.
                byteStream.write(input.readByte());
            }
        } catch(EOFException exx) {
            result = byteStream.toByteArray();                
        } catch(IOException ex) {
            result = null;
            ex.printStackTrace();
        }
        try {byteStream.close();} catch(IOException ex) { ex.printStackTrace();}
        return result;          
    }
    
    /**
     * Same as readByteOrDefault but reads two big-endian bytes, returning -1 on failure.
     */
    public static short readShortOrDefault(DataInputStream input) {
        try {
            return input.readShort();
        } catch (IOException ex) {
            ex.printStackTrace();
            TextRenderer.log("Unable to return short");
            return -1;
        }        
    }   

    /**
     * Collects shorts until end of stream into a Vector of Short, then copies them to a primitive
     * array; an odd trailing byte ends reading at that point.
     */
    public static short[] readShortArray(DataInputStream input) {
        short[] result = null;
        Vector shvector = new Vector();
        try {
            while (true) {
                shvector.addElement(new Short(input.readShort()));
            }            
        } catch(EOFException exx) {
            result = new short[shvector.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = ((Short)shvector.elementAt(i)).shortValue();
            }
        } catch(IOException ex) {
            result = null;
            ex.printStackTrace();
        }
        return result;     
    }
    
    /**
     * A level of -1 skips loading entirely. Otherwise the steps run in order: read the summary,
     * pick a script file for the level name, read that file and the attribute table, build the
     * scripts, choose a commander, then set all periods from preset level_.
     */
    public final void loadAI(byte level_, String level_filename) {
        TextRenderer.log("loadAI start .................. "+level_filename);        
        byte[] scriptsAsBytes = null;
        byte[] scriptSumAsBytes = null;
        if ( level_ != -1 ) {
            try {
                scriptSumAsBytes = MenuScreen.readResource("/res/skirmish/scriptsummary.pak");
                String scriptfileName = findScriptName(scriptSumAsBytes, level_filename);
                scriptsAsBytes = MenuScreen.readResource("/res/skirmish/"+scriptfileName);
                byte[] scriptAttributeAsBytes = MenuScreen.readResource("/res/skirmish/SCRIPT_ATTRIBUTES");
                parseScripts(steps, scriptsAsBytes, scriptAttributeAsBytes);            
                initCommander();
                // The -1 index sets all three periods; level_ outside 0 to 2 falls back to a
                // random preset.
                initTimers((short) -1, level_);            
            } catch(Exception ex) {
                ex.printStackTrace();
                TextRenderer.log("unable to load AI");
                // On any failure the AI keeps whatever scripts were already added and the periods
                // are left as they were.
                return;
            }
        }
        TextRenderer.log("loadAI OK ");
    } // loadAI()
    
    /**
     * For scripts supplied at runtime; the first call sets only the period indexed by the script
     * type, using a random preset.
     */
    public final void addScript(byte[][] script_, short type_) {
        if ( !loaded ) {
            // initialize timers
            initTimers(type_, (byte) -1);
        }
        loadScript(script_, type_, steps);
        initCommander();        
    } // addScript()
    
    /**
     * Reads the script file as a byte count followed by, per script, a short type, an int
     * instruction count, and for each instruction an int length and that many bytes; each script
     * is loaded as soon as it is read.
     */
    private void parseScripts(Vector steps, byte[] scripts, byte[] summary) throws IOException {
        ByteArrayInputStream byteIn = new ByteArrayInputStream(scripts);
        DataInputStream in = new DataInputStream(byteIn);

        // The count is one byte, so a file can hold at most 127 scripts; a negative value reads no
        // scripts.
        short scriptCount = in.readByte();
        TextRenderer.log("Number of scripts "+scriptCount);

        for (short i=0; i < scriptCount; i++) {
            TextRenderer.log("Decoding script "+i);
            short type = in.readShort();
            TextRenderer.log("Script type "+type);
            int length = in.readInt();
            TextRenderer.log("Number of instructions "+length);
            byte[][] instructions = new byte[length][];
            for (int j=0; j < instructions.length; j++) {
                int instructionLength = in.readInt();
                TextRenderer.log("Instructions length "+instructionLength);
                byte[] record = new byte[instructionLength];
                // Reads into a buffer sized from the length prefix so the stream stays aligned for
                // the next record.
                in.read(record);
                instructions[j] = record;
            }
            loadScript(instructions, type, steps);
            TextRenderer.log("\n\n");
        }
        // The attribute table is only printed to the log; nothing from it is stored.
        printSummary(summary);
    } // parseScripts
    
    /**
     * Prints five sections in fixed order: three use a byte row count with a byte length and byte
     * values per row, commander attributes use int lengths and int values, and base defence points
     * are a single int-prefixed int list.
     */
    private static void printSummary(byte[] bytes) throws IOException {
        ByteArrayInputStream byteIn = new ByteArrayInputStream(bytes);
        DataInputStream in = new DataInputStream(byteIn);
            TextRenderer.log("\n\n");
            TextRenderer.log("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
            TextRenderer.log("          Script Attributes SUMMARY   ");
            TextRenderer.log("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~");
            int length = 0;
            byte rowCount = 0;
            // OVERALLPOWER
            TextRenderer.log("OVERALLPOWER");
            rowCount = in.readByte();
            for (int row=0; row < rowCount; row++) {
                byte rowLength = in.readByte();
                for (int col=0; col < rowLength; col++) {
                    System.out.print(in.readByte()+" ");
                }
                TextRenderer.log("");
            }
            // AIRPOWER
            TextRenderer.log("\nAIRPOWER");
            rowCount = in.readByte();
            for (int row=0; row < rowCount; row++) {
                byte rowLength = in.readByte();
                for (int col=0; col < rowLength; col++) {
                    System.out.print(in.readByte()+" ");
                }
                TextRenderer.log("");
            }
            // COMMANDER_ATTRIBUTES
            TextRenderer.log("\nCOMMANDER_ATTRIBUTES");
            rowCount = in.readByte();
            for (int row=0; row < rowCount; row++) {
                // Commander rows use an int length and int values, unlike the byte rows of the
                // other sections.
                length = in.readInt();
                for (int col=0; col < length; col++) {
                    System.out.print(in.readInt()+" ");
                }
                TextRenderer.log("");
            }
            // BASE_DEFENCE_POINTS
            TextRenderer.log("\nBASE_DEFENCE_POINTS");
            // This section has no row count, only one int length followed by ints.
            length = in.readInt();
            for (int i=0; i < length; i++) {
                System.out.print(in.readInt()+" ");
            }
            System.out.print("\n");            
            // LOGICAL_UNIT_MAPPING
            TextRenderer.log("\nLOGICAL_UNIT_MAPPING");
            rowCount = in.readByte();
            for (int row=0; row < rowCount; row++) {
                byte rowLength = in.readByte();
                for (int col=0; col < rowLength; col++) {
                    System.out.print(in.readByte()+" ");
                }
                TextRenderer.log("");
            }
    }
    
    /**
     * Integer division, so this always returns 2.
     */
    public final int computeInterval() {
        return 1000 / 500;
    }   
    
    /**
     * No limit on runs, so this behaviour keeps running.
     */
    public final int computeRunLimit() {
        return Integer.MAX_VALUE;
    } // computeRunLimit()
    
    /**
     * Sums field 18 of every active unit whose field 21 is 2, split by side 1 or 2, and returns
     * true only when side 1's total is strictly larger; ties give false.
     */
    public static boolean compareAirPower(int sideA, int sideB) {
        // Config entry 2 is the size of the unit table scanned here and in computeRatio.
        int unitCount = (short)GameState.getInstance().getConfig().levels[2];
        int mTotal1 = 0;
        int mTotal2 = 0;
        for (int i = 0; i < unitCount; i++) {
            if ( UnitData.isUnitActive(i) && UnitData.getUnitShort(i, 21) == 2 ) {
                if ( UnitData.getUnitShort(i, 16777220) == 1 ) {
                    mTotal1 += UnitData.getUnitShort(i, 18);
                } else if ( UnitData.getUnitShort(i, 16777220) == 2 ) {
                    mTotal2 += UnitData.getUnitShort(i, 18);
                } else {
                    TextRenderer.log("This line should not be printing out in compareAirPower(). Check this code");
                }
            }
        }
        if ( mTotal1 > mTotal2 ) {
            return true;
        } else {
            return false;
        }
    }   
    
    /**
     * Maps 1 to 100 through the piecewise-linear curve in ratioCurve; values above 100 return the
     * last y, 100. For 50 the segment is (40,25)-(60,45): (50-40)*(45-25)/(60-40)+25 = 35.
     */
    public final int getRatio(int value) {
        if ( value < 0 ) return 0;        
        int[] valueSteps = ratioCurve;
        if ( value > 100 || value <= 0 ) {
            return valueSteps[valueSteps.length-1];
        } else {
            if ( valueSteps == null ) return 0;
            int highX = 0;
            int highY = 0;
            int lowX = 0;
            int lowY = 0;
            boolean found = false;
            // Steps two entries at a time over (x, y) pairs and stops at the first segment whose x
            // range holds the value, so a shared end point like 20 uses the lower segment and
            // gives 10.
            for (int i = 0; i < valueSteps.length-2; i = i + 2) {
                lowX = valueSteps[i];
                lowY = valueSteps[i+1];
                highX = valueSteps[i+2];
                highY = valueSteps[i+3];
                if ( value >= lowX && value <= highX ) {
                    found = true;
                    break;
                }
            }
            if ( found ) {
                // Linear interpolation between the pairs (x, y) stored flat in ratioCurve. Here
                // lowX/lowY are the lower x and y, and highX/highY the upper x and y. For 30
                // the segment is (20,10)-(40,25): (30-20)*(25-10)/(40-20)+10 = 150/20+10 = 17,
                // with integer division.
                return (((value-lowX) * (highY-lowY) / (highX - lowX)) + (lowY));
            } else {
                return 0;
            }
        }
    } // end getRatio()
    
    /**
     * Ground-damage variant of computeRatio for a vector of ShortValue unit entries.
     */
    public final int getEngagementRatio(Vector units, int startX, int startY, int maxRange) {
        return computeRatio((byte) 2, toUnitIndices(units), startX, startY, maxRange);
    } // end getEngagementRatio()
    
    /**
     * Air-damage variant of computeRatio for a vector of ShortValue unit entries.
     */
    public final int getPowerRatio(Vector units, int startX, int startY, int maxRange) {
        return computeRatio((byte) 1, toUnitIndices(units), startX, startY, maxRange);        
    } // end getPowerRatio()
    
    /**
     * Narrows each ShortValue to a byte unit index, keeping the vector order.
     */
    private static byte[] toUnitIndices(Vector units){
        byte[] result = new byte[units.size()];
        for (int i = 0; i < units.size(); i++) {
            result[i] = (byte) ((ShortValue)units.elementAt(i)).value;
        }
        return result;
    }
    
    // computeRatio() returns the ratio scaled by 1024
    public final int computeRatio(byte type, byte[] units, int startX, int startY, int maxRange) {
        // A null array gives 0, which never exceeds the alert threshold.
        if ( units == null ) {
            TextRenderer.log("Overall/Air Engagement Ratio: 0 since units array is null");
            return 0;
        }
        // first compute the total amount of damage these units can do
        int sum = 0;
        // The side of the first unit decides which half of the unit table is scanned for nearby
        // units.
        short side = UnitData.getUnitShort(units[0], 16777220);
        for (int i = 0; i < units.length; i++) {
            byte unit = units[i];
            // Inactive units add nothing to the own total.
            if ( !UnitData.isUnitActive(unit) ) continue;
            if ( type == 1 ) {
                sum += getAirDamage(unit);
            } else {
                sum += getGroundDamage(unit);
            }
        }
        int startIndex = 0;
        int unitCount = (short)GameState.getInstance().getConfig().levels[2];
        // The unit table is split into two equal halves; with 40 units side 1 scans indices 20 to
        // 39 and any other side scans 0 to 19.
        int halfCount = (short) (unitCount >> 1);
        if ( side == 1 ) {
            startIndex = unitCount >> 1;
        }
        // now compute the power of the AIs units around the specified radius
        int range = maxRange;
        // The search area is a square of side 2 times maxRange centred on the start point, tested
        // on each axis with inclusive bounds.
        int endX = startX + range;
        int endY = startY + range;
        startX = startX - range;
        startY = startY - range;
        int nearbySum = 0;
        for (int j = startIndex; j < (startIndex + halfCount); j++) {
            if ( !UnitData.isUnitActive(j) ) continue;
            short unitX = UnitData.getUnitShort(j, 16777228);
            short unitY = UnitData.getUnitShort(j, 16777229);
            if ( unitX < startX || unitX > endX ) continue;
            if ( unitY < startY || unitY > endY ) continue;
            if ( type == 1 ) {
                nearbySum += getAirDamage((byte) j);
            } else {
                nearbySum += getGroundDamage((byte) j);
            }
        } // end for j
        int curRatio = 0;        
        if ( nearbySum == 0 ) {
            curRatio = Integer.MAX_VALUE;
        } else {
            // The ratio is fixed-point, scaled by 1024: own damage 80 against 40 nearby gives (80
            // << 10) / 40 = 2048, i.e. 2.0. With no active unit inside the box, nearbySum is 0, so
            // Integer.MAX_VALUE is returned instead of dividing, and that clears any threshold.
            curRatio = (sum << 10) / nearbySum;
        }
        return curRatio;        
    } // end computeRatio()
    
    /**
     * Returns a column of the chosen commander's row; an out-of-range type or stat falls back to
     * 1000, or 13 for stat 2.
     */
    public static int getCommanderStat(byte stat) {
        if ( commanderType >= commanderStats.length || stat >= commanderStats[commanderType].length ) {
            TextRenderer.log("Should not be here");
            switch(stat) {
                case 0: return 1000;
                case 1: return 1000;
                case 2: return 13;
            }
            return 1000; // just a default
        }
        return commanderStats[commanderType][stat];
    } // end getCommanderStat()
    
    /**
     * Looks up air damage by the unit's faction row and type column; only rows 1 to 2 and columns
     * 1 to 4 hit the table, shifted down by one, and anything else gives 0.
     */
    private int getAirDamage(byte unit) {
        int damage = 0;        
        if ( !UnitData.isUnitActive(unit) ) return 0;
        short side = UnitData.getUnitShort(unit, 16777220);
        // by using counter table
        int row = GameState.getFaction(side);
        int col = UnitData.findColumnIndex(row, UnitData.getUnitShort(unit, 16777221));    
        // For example faction 2, column 4 reads airDamageTable[1][3], which is 2.
        if ( row > 0 && row < 3 && col > 0 && col < 5 ) {
            damage = airDamageTable[row-1][col-1];
        }
        return damage;
    } // end getAirPower()
    
    /**
     * Same lookup as getAirDamage against groundDamageTable; faction 1, column 3 gives 40.
     */
    public final int getGroundDamage(byte unit) {
        int damage = 0;
        if ( !UnitData.isUnitActive(unit) ) return 0;
        // by using counter table
        short side = UnitData.getUnitShort(unit, 16777220);
        int row = GameState.getFaction(side);
        int col = UnitData.findColumnIndex(row, UnitData.getUnitShort(unit, 16777221));
        if ( row > 0 && row < 3 && col > 0 && col < 5 ) {
            damage = groundDamageTable[row-1][col-1];
        }
        return damage;
    } // end getGroundPower()
    
    /**
     * Returns the x of the group's engaged unit, or -1 when the index is past the list or no unit
     * is engaged.
     */
    public final short getGroupX(byte index) {
        short x = -1;
        if ( index < groupScripts.size() ) {
            ScriptedStrategy groupScript = (ScriptedStrategy) groupScripts.elementAt(index);
            short engaged = groupScript.getEngagedUnit();
            if ( engaged != -1 ) {
                x = UnitData.getUnitShort(engaged, 16777228);
            }
        }
        return x;
    }
    
    /**
     * Same as getGroupX but reads the y field.
     */
    public final short getGroupY(byte index) {
        short y = -1;
        if ( index < groupScripts.size() ) {
            ScriptedStrategy groupScript = (ScriptedStrategy) groupScripts.elementAt(index);
            short engaged = groupScript.getEngagedUnit();
            if ( engaged != -1 ) {
                y = UnitData.getUnitShort(engaged, 16777229);
            }
        }
        return y;
    }

    /**
     * Rows are faction 1 and 2, columns are type columns 1 to 4.
     */
    private byte[][] groundDamageTable = {
        { 15, 30, 40, 55 },
        { 15, 25, 40, 60 }
    };

    private byte[][] airDamageTable = { 
        {0, 1, 0, 2},
        {1, 0, 0, 2}
    };    
    
    /**
     * One row per commander type; column 2 is the grouped-unit count that raises the attack alert
     * in refresh.
     */
    private static int[][] commanderStats = {
        {1100,1100,12},
        {850,850,10},
        {650,650,8}
    };
    
    /**
     * Flat (x, y) pairs with x rising from 0 to 100, read by getRatio.
     */
    private int[] ratioCurve = {0,0,10,0,20,10,40,25,60,45,80,70,100,100};
    
    private byte[][] counterTable = {
        {1, 2, 3, 4, 2},
        {1, 2, 3, 4, 1},
        {1, 2, 3, 4, 1}
    };
    
    /**
     * type is 1-based and row 0-based, so type 1 and row 4 give 2.
     */
    public final byte getCounter(byte type, byte row) {
        return counterTable[type-1][row];
    } // end getCounter()
    
    // picks a random script file name listed for the given level in the script summary
    private static String findScriptName(byte[] summary, String level) throws IOException {     
        ByteArrayInputStream byteStream = new ByteArrayInputStream(summary);
        DataInputStream in = new DataInputStream(byteStream);
        // The leading byte is skipped; the level count follows it.
        in.readByte();
        byte levelCount = in.readByte(); // number of levels
        for (int i=0; i<levelCount; i++) {
            // Each level entry is a byte count, the level name, then that many pairs of strings.
            byte entryCount = in.readByte(); // number of filenames for that level
            String currentLevel = in.readUTF();            
            if ( level.compareTo(currentLevel) == 0 ) { // a level name matches
                if ( entryCount < 1 ) {
                    return null;
                }
                Random random = new Random();            
                // Chooses which of the level's pairs to return; with 3 entries the index is 0, 1
                // or 2.
                int randomIndex = Math.abs(random.nextInt()) % entryCount;
                for (int j=0; j<entryCount; j++) { // number of filenames that can be for that level
                    if ( randomIndex == j ) {
                        // Returns the first string of the chosen pair, which is used as the script
                        // file name.
                        return in.readUTF();
                    }
                    in.readUTF();
                    in.readUTF(); // read off the junk
                }
            } else { // keep reading
                // A non-matching level still has all its pairs read so the stream reaches the next
                // level's header.
                for (int j=0; j<entryCount; j++) {
                    in.readUTF(); 
                    in.readUTF(); // read off the junk
                }                
            }
        }
        // No matching level name gives null.
        return null;
    } // end findScriptName()
}
