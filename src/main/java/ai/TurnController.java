/*
 * Advances a two-player battle by one step each time refresh runs. Each run frees removed unit
 * slots and completes or starts each player's queued action. It then kills units whose health
 * reached zero, marks destroyed tiles, copies map positions into unit fields, picks targets for
 * both sides and resolves attacks on a per-unit timer. It releases tiles nobody is attacking and
 * ends the match once a base has no health. Queued actions sit in the int array from data-store
 * register 5 and move from status 2 (waiting to be paid) to status 1 (running until its due tick),
 * after which their effect is applied and the queue is shifted. Targeting uses per-unit short
 * fields read through UnitData plus the static retreating, waiting and cooldowns arrays, all
 * indexed by global unit slot, with each side owning half of the slots.
 */
package ai;

import actor.GameState;
import actor.MapView;
import actor.TileAccess;
import actor.UnitData;
import app.hud.FloatingIcon;
import java.util.Vector;

/**
 * Extends TimedBehavior, which supplies the getElapsedMillis value added to attack timers and the
 * secondsToTicks conversion used for action due ticks.
 */
public final class TurnController extends TimedBehavior {

    
	/**
	 * Raw Vector of Listener objects; notifyListeners casts each element back to Listener and
	 * calls them in the order they were added.
	 */
	private Vector listeners=new Vector();
        /**
         * Static, so shared by every instance and indexed by global unit slot; the unit total in
         * levels[2] must stay within 30. While a unit's retreating flag is set, assignTargets
         * clears its targets on every call. This class only ever clears the flag, either on
         * arrival or when a new target is picked.
         */
        public static boolean[] retreating = new boolean[30];
        /**
         * Set when a unit engages a target unit in range. While it is set, a target that drifts
         * beyond the unit's field-8 range makes the order fail instead of being chased.
         */
        public static boolean[] waiting = new boolean[30];
        /**
         * idleState and homeState are both 2 from the static initializer. isAllowed compares the
         * target's field 21 with homeState and the attacker's field 22 with idleState.
         */
        private static short idleState;
        private static short homeState;
    
        /**
         * One attack timer per unit slot, sized from each game's config when its TurnController
         * is built, so GameState must already hold that config.
         */
        private static volatile int[] cooldowns;
        static{
            idleState=2;
            homeState=2;
        }

        public TurnController(){
            // Allocates a fresh zeroed array in the static field, so building another instance
            // drops the attack timers for all instances. With field 20 at 600, a unit's first
            // strike waits until 600 of engaged time has built up.
            cooldowns=new int[GameState.getInstance().getConfig().levels[2]];
        }
        
     
        public void refresh(){
            
                // Finishes a two-step removal. A dead unit gets field 16777222 set to 5 in the
                // death loop below, and the next refresh resets it to 0 here, so the value 5 lasts
                // until the start of the following call.
                int unitTotal=GameState.getInstance().getConfig().levels[2];
                for (int unitId=0;unitId<unitTotal;unitId++){
                    
                    // size 5 marks a removed unit, free the slot
                    if (UnitData.getUnitShort(unitId, 16777222)==5){
                         UnitData.setUnitShort(unitId, 16777222, (short)0);
                    }
                    
                }
                    // Player 1's queue is handled before player 2's, so when both complete a spawn
                    // in the same call, player 1's unit is created first.
                    applyAction(1);
                    applyAction(2);
                    
                    // Sight is cleared before assignTargets rebuilds it through revealUnit for
                    // every active unit, and flush is called only after targeting and attacks are
                    // done.
                    MapView.getInstance().clearSight();
                   
                    // for all units, find out their health..if below => 0 dead
                    short activeTotal=(short)GameState.getInstance().getConfig().levels[2];
                    for (int unitId=0;unitId<activeTotal;unitId++){
                        
                        // A unit dies when its health field 16777224 is zero or below while it is
                        // still active. Its ordered, engaged and attacker fields are set to -1,
                        // the value the targeting and attack code treat as no target.
                        if (UnitData.getUnitShort(unitId, 16777224)<=0 && UnitData.isUnitActive(unitId)){
                            
                                // the engaged target, kept for the tile release below
                                short engagedTarget=UnitData.getUnitShort(unitId, 16777225);
                                // release target
                                UnitData.setUnitShort(unitId, 16777230, (short)-1); 
                                UnitData.setUnitShort(unitId, 16777225, (short)-1);
                                UnitData.setUnitShort(unitId, 16777223, (short)-1);
                                UnitData.setUnitShort(unitId, 16777222, (short)5);
                                
                                UnitData.syncPosition(unitId);
                                
                                // reset state
                                UnitData.resetUnitState(unitId);
                                
                                // Event 4 carries the dead unit's slot as a one-element byte
                                // array, so listeners get the id narrowed to a single byte.
                                notifyListeners((short)4, new byte[]{(byte)unitId});
                                if (MapView.cameraMode==MapView.cameraFollowMode) MapView.getInstance().markUnit(unitId, true);
                                
                                 // DETARGET
                                if (engagedTarget != -1 && !SlotMath.isHighByteZero(engagedTarget)){
                                    
                                        // A tile code keeps the tile index in its low byte. The
                                        // tile is released only if its field 5 still names this
                                        // unit, so a tile claimed by a different attacker stays
                                        // claimed.
                                        short tileIdx=(short)(engagedTarget & 0xff);
                                        
                                        if (TileAccess.readTileField(tileIdx, 5)==unitId){
                                            TileAccess.writeTileField(tileIdx, 2, (short)0);
                                            TileAccess.writeTileField(tileIdx, 5, (short)-1);
                                            GameState.getInstance().engagementShown[tileIdx]=false;
                                        }

                                }
                                
                                // A dead unit whose field 16777220 is 1 adds one to counter 3 of
                                // side 2. Any other value adds it to side 1.
                                int side=1;
                                if (UnitData.getUnitShort(unitId, 16777220)==1) side=2;
                                GameState.getInstance().addToCounter(side, 3, 1);
                            
                         }

                }
                
                // tiles without health are marked destroyed
                for (int t=0;t<2;t++){
                    // Only tiles 0 and 1 exist, matching the enemy-tile choice in applyAction. A
                    // tile whose field 3 is zero or below gets state 5 in field 2, and the state
                    // test avoids rewriting a tile already marked.
                    short tileHealth=TileAccess.readTileField(t, 3);
                    short tileState=TileAccess.readTileField(t, 2);
                    if (tileHealth<=0 && tileState!=5){
                        TileAccess.writeTileField(t, 2, (short)5);
                    }
                }
                
             // Positions from the map view are copied into fields 16777228/16777229 before
             // targeting, because withinRange, isNear, revealUnit and the nearest-enemy scan all
             // read these fields rather than the map view.
             short posTotal=(short)GameState.getInstance().getConfig().levels[2];
             for (int k=0;k<posTotal;k++){
                 
                 if (UnitData.isUnitActive(k)){
                     UnitData.setUnitShort(k, 16777228, (short)MapView.getInstance().getX(k));
                     UnitData.setUnitShort(k, 16777229, (short)MapView.getInstance().getY(k));
                 }
                
             }
            
            // Side 1 runs first. A side-1 unit that engages writes itself into its target's
            // attacker field 16777223, and side 2 can answer that in this same call; side-2
            // engagements are answered by side 1 only on the next call.
            assignTargets(1, 2);
            assignTargets(2, 1);
            
            // Attacking..
            int attackerTotal;
            
            // occupied[0] stands for tile 0 and occupied[1] for tile 1. A side-1 unit (field
            // 16777220 equal to 1) with a tile as engaged target marks tile 1, and a side-2 unit
            // marks tile 0.
            boolean[] occupied = new boolean[2];
            
            attackerTotal= (short)GameState.getInstance().getConfig().levels[2];
            
            for (int i=0;i<attackerTotal;i++){
                
                short engagedTarget;
                if (UnitData.isUnitActive(i)){
                    
                        if ( (engagedTarget=UnitData.getUnitShort(i, 16777225)) != -1 ){
                        
                            // if time since attack > attack speed, damage... always equal or greater
                            if (cooldowns[i]>=UnitData.getUnitShort(i, 20)){
                                
                                // A target code with a zero high byte is a unit slot; anything
                                // else is a tile code, handled in the else branch.
                                if (SlotMath.isHighByteZero(engagedTarget)){
                                    
                                    // UNIT
                                    if (UnitData.isUnitActive(engagedTarget)){

                                        int damage;
                                        // Damage is the attacker's field 18 minus the target's
                                        // field 13. For example, 12 against 5 removes 7 health,
                                        // and a target at 4 health drops to 0, which the death
                                        // loop handles on the next refresh.
                                        damage=UnitData.getUnitShort(i, 18)-UnitData.getUnitShort(engagedTarget, 13);
                                        short newHealth;
                                        newHealth=(short)(UnitData.getUnitShort(engagedTarget, 16777224)-damage);
                                        if (newHealth<0) newHealth=0;
                                        UnitData.setUnitShort(engagedTarget, 16777224, newHealth);
                                        
                                    }

                                }
                                else {
                                    // TILE
                                    short tileIdx=(short) (engagedTarget & 0xff);
                                    
                                    // Tile hits go through applyDamage with the owner's armor cell
                                    // subtracted, using field 18 as raw damage. Tile codes with a
                                    // low byte of 2 or more are ignored.
                                    if (tileIdx<2) applyDamage(tileIdx, UnitData.getUnitShort(i, 18), false);

                                }

                            // Resetting before the add below restarts the timer from this call's
                            // elapsed amount. With field 20 at 1000 and 50 added per call, the
                            // value is 50 after the strike and reaches 1000 at the check twenty
                            // calls later.
                            cooldowns[i]=0;
                            
                            }

                        // The timer grows only while the unit has an engaged target. It keeps its
                        // value when the target is lost, so built-up time carries over to the next
                        // engagement.
                        cooldowns[i]+=getElapsedMillis(); 

                        if (!SlotMath.isHighByteZero(engagedTarget)){
                        
                            // mark as engaged for the tile being attacked..
                           if (UnitData.getUnitShort(i, 16777220)==1) occupied[1]=true;
                           else if (UnitData.getUnitShort(i, 16777220)==2) occupied[0]=true;
                       }
                        
                    }
                   
                }
                
            }
                
                // if not engaged make sure targetable
                if (!occupied[0]){
                      // A tile no unit attacked this call goes back to field 2 = 0 and field 5 =
                      // -1, undoing the claim made in assignTargets. Its engagement flag is also
                      // cleared, so the icon can show again on the next claim.
                      TileAccess.writeTileField(0, 2, (short)0);
                      TileAccess.writeTileField(0, 5, (short)-1); 
                      
                     GameState.getInstance().engagementShown[0]=false;
                     
                }
                
                    if (!occupied[1]){
                        TileAccess.writeTileField(1, 2, (short)0);
                        TileAccess.writeTileField(1, 5, (short)-1);
                        
                        GameState.getInstance().engagementShown[1]=false;
                    }

            MapView.getInstance().flush();
            
                // if p1 or p2 destroyed, end the game
                int matchResult= GameState.getInstance().getDataStore().getInt(3, 19);
                // (3,19) is the match-over flag: this block runs only while it is 0 and sets it to
                // 1, so the result, the stats and the elapsed time are written once.
                if (matchResult == 0) {
                    
                    boolean defeatP1 = false;
                    boolean defeatP2 = false;
                    boolean defeatFlag = false;
                    int vicSide = 0;
                     if (GameState.getBaseHealth(1) <= 0) {
                         defeatP1 = true;
                     }
                     
                     if (GameState.getBaseHealth(2) <= 0) {
                         defeatP2 = true;
                     }
                     
                     // When both bases fall in the same call, the result is still recorded, with
                     // side 1 as winner. For example, base healths 0 and -3 give vicSide 1.
                     if ((defeatP1) && (!defeatP2)) {
                        
                        vicSide = 2;
                        defeatFlag = true;
                         
                     } else if ((defeatP2) && (!defeatP1)) {
                        
                         vicSide = 1;
                        defeatFlag = true;
                         
                     } else if (defeatP1) {
                        
                        defeatFlag = true;
                        vicSide = 1;

                    }   
                     
                     if (defeatFlag) {
                         
                            GameState.getInstance().getDataStore().setInt(3, 19, 1);
                            GameState.getInstance().getDataStore().setInt(3, 20, vicSide);
                           
                            TurnController.saveStats(); 
                            // Stored in whole seconds: the game clock (3,0) counts 500 ms ticks,
                            // so 251 ticks become 125.
                            int elapsedtime = GameState.getTicks() * 500 / 1000;
                            GameState.getInstance().getDataStore().setInt(1, 19, elapsedtime);
                         
                     }
                    
                }

    }

    public int computeInterval(){
        return 1;
    }
    
    public int computeRunLimit(){
        return Integer.MAX_VALUE;
    }
    
    /**
     * Listeners are kept for the object's lifetime, since this class offers no removal. The same
     * listener added twice is called twice per event.
     */
    public void addListener(Listener listener){
        listeners.addElement(listener);
    }
    
    /**
     * Calls every listener synchronously in insertion order. Event 1 (unit spawned) and event 3
     * (upgrade done) pass null; event 4 (unit died) passes a byte array.
     */
    private void notifyListeners(short eventId, Object object){
        for (int i = 0; i < listeners.size(); i++){
                    ((Listener)listeners.elementAt(i)).onEvent(eventId, object);
        }
    }
    
    /**
     * Callback for the short event ids sent from refresh and applyAction; the payload's type
     * depends on the id.
     */
    public interface Listener {
        void onEvent(short eventId, Object object);
    }
    
/**
 * Handles only the entry at SlotMath.slotIndex(player, 0) in register 5's int array, where a zero
 * action means nothing is queued. A status 2 entry is priced, paid and turned into status 1 with
 * start and due ticks. A status 1 entry applies its effect once the clock at (3,0) reaches the due
 * tick, then the queue is shifted. Players other than 1 and 2 are ignored.
 */
private void applyAction(int player){
        if ((player > 0) && (player < 3)){
            
            int[] slotData = (int[]) GameState.getInstance().getDataStore().getRegister(5);
            int baseOffset = SlotMath.slotIndex(player, 0);

            if (slotData[baseOffset] != 0){
                // Entry layout from baseOffset: +0 action, +1 subtype, +2 start time, +3 due time,
                // +4 status.
                int status = slotData[baseOffset + 4];
                int actionVal = slotData[baseOffset];
                int subtype = slotData[baseOffset + 1];
                int dueTime = slotData[baseOffset + 3];
                // The clock is read once and used both for the due check and for the new due time.
                // Only one status case runs per call, so an entry paid now completes on a later
                // call at the earliest, even with a duration of 0.
                int currentTick = GameState.getInstance().getDataStore().getInt(3, 0);
                statusSwitch:
                switch (status){
                    case 1: // in progress, finish when due
                            // An entry that is not yet due leaves the switch untouched and is
                            // checked again on the next call.
                            if (currentTick >= dueTime){
                                switch (actionVal){
                                    
                                    case 1: { // create unit
                                        
                                        // Subtypes 1 to 4 map to faction table indices 0 to 3. Any
                                        // other subtype spawns nothing but still reaches the shift
                                        // below, so the entry is consumed.
                                        if ((subtype>0) && (subtype<5)){
                                            
                                            int unitKey=UnitData.getTableValue(GameState.getFaction(player), subtype-1); 
                                            
                                            // relocate rally
                                            short rallyX=0;
                                            short rallyY=0;

                                            if ((player>0) && (player<3)){

                                                // The spawn point is the player's config pair at
                                                // index player-1, so player 2 reads pair 1.
                                                int[] rallies=GameState.getInstance().getConfig().getPair(player - 1);
                                                rallyX=(short)rallies[0];
                                                rallyY=(short)rallies[1];

                                            }    
                                            
                                            int uid=UnitData.spawnUnit((short)unitKey, (short)player, rallyX, rallyY, false, false);
                                            
                                             notifyListeners((short)1, null);
                                            if (player==1) GameState.getInstance().p1Units++;
                                            else if (player==2) GameState.getInstance().p2Units++;
                                            GameState.getInstance().trainedByType[player-1][subtype-1]++;  // count, zero based -1
                                            FloatingIcon.addSlot(player, 1, rallyX, rallyY, uid, subtype); 

                                        }

                                        }
                                        break;
                                    case 2: {// upgrade
                                        
                                         // getBaseLevel gives the first missing level bit from 1
                                         // to 3, or 4 once all three are set, and that bit is
                                         // added to the flags at (3,9) or (3,10). Bit 4 is set on
                                         // every upgrade except at level 3, which clears it. For
                                         // example, level 2 turns 0b0010 into 0b10110, and level 3
                                         // then turns 0b10110 into 0b01110.
                                         int currentUp=TurnController.getBaseLevel(player);
                                             if (player==1){
                                                 
                                                int flags=GameState.getInstance().getDataStore().getInt(3, 9);
                                                if (currentUp==3)  flags&=~(1<<4); // remove bit D4
                                                else flags|=(1<<4);
                                            
                                                GameState.getInstance().getDataStore().setInt(3, 9, flags | (1<<currentUp));
                                                 
                                             }
                                             
                                             else {
                                                 
                                                 int flags=GameState.getInstance().getDataStore().getInt(3, 10);
                                                if (currentUp==3)  flags&=~(1<<4); // remove bit D4
                                                else flags|=(1<<4);
                                            
                                                GameState.getInstance().getDataStore().setInt(3, 10, flags | (1<<currentUp));

                                             }
                                             
                                                  FloatingIcon.addSlot(player, 2, -1,-1,-1, 5);
                                                  notifyListeners((short)3, null);
                                        
                                        }
                                        break;
                                    case 3: {// population increase
                                        int increase=0;
                                        
                                        if (subtype==7){
                                            
                                             // Subtype 7 adds levels[16] to baseSteamIncome and subtype
                                             // 6 adds levels[19] to baseIronIncome. Any other subtype
                                             // only completes the action.
                                             increase=GameState.getInstance().getConfig().levels[16];
                                            if ((player>-1) && (player<3)){
                                            
                                            GameState.getInstance().baseSteamIncome[player-1]+=increase;
                                            GameState.updateSteamIncome(player);
                                            
                                            }
                                            
                                            FloatingIcon.addSlot(player, 2, -1,-1,-1, 7);
                                            
                                        }
                                        else if (subtype==6) {
                                            
                                             increase=GameState.getInstance().getConfig().levels[19]; 
                                            if ((player>-1) && (player<3)){
                                                
                                                GameState.getInstance().baseIronIncome[player-1]+=increase;
                                                GameState.updateIronIncome(player);
                                                
                                            }
                                             
                                             FloatingIcon.addSlot(player, 2, -1,-1,-1, 6);
                                            
                                        }
                                        
                                        }
                                        break;
                                    case 4: {//Take tile (wrecking ball attack)
                                                // Player 1 uses data-store slots 13 and 15 with
                                                // state slot 11 and hits tile 1. Player 2 uses 14,
                                                // 16 and 12 and hits tile 0, matching the slots
                                                // written when the action was paid.
                                                int startSlot=13;  //gem slot
                                                int enemyTile=1; // enemy tile of player 1
                                                int stateSlot=11; //house slot
                                                if(player==2) {
                                                    startSlot=14;
                                                    enemyTile=0;
                                                    stateSlot=12;
                                                }
                                                
                                            // Maximum health is read for the acting player's own
                                            // base. percentOfProgress turns the charge banked at
                                            // payment into a percentage of that maximum.
                                            int baseMaxHealth=TileAccess.getBaseMaxHealth(player);
                                            
                                            int charge =GameState.getInstance().superweaponCharge[player-1];
                                            int percent=SlotMath.percentOfProgress(GameState.getInstance().getConfig(), charge);
                                            // Integer percentage with truncation: percent 40 and
                                            // baseMaxHealth 250 give 100, and 33% of 10 gives 3.
                                            int applydmg=percent *baseMaxHealth /100;
                                            
                                              // Clamping to the enemy tile's remaining health
                                              // keeps counter 4 equal to what the tile can still
                                              // lose. With 60 health left and 100 computed, both
                                              // applyDamage and the counter use 60.
                                              if (applydmg>TileAccess.readTileField(enemyTile, 3)) applydmg=TileAccess.readTileField(enemyTile, 3);
                                            
                                                // Integer.MIN_VALUE overwrites the start and due
                                                // ticks stored in these two slots when the action
                                                // was paid.
                                                GameState.getInstance().getDataStore().setInt(3, startSlot, Integer.MIN_VALUE); 
                                                GameState.getInstance().getDataStore().setInt(3, startSlot+2, Integer.MIN_VALUE);

                                               int packedState= GameState.getInstance().getDataStore().getInt(3, stateSlot);
                                               
                                                // The upper half of the state word becomes 2 while
                                                // the lower counter is kept, since the increment
                                                // flag is false.
                                                GameState.getInstance().getDataStore().setInt(3, stateSlot, packState(packedState,(short) 2, false)); 
                                                
                                                applyDamage(enemyTile, applydmg, true);
                                                
                                                 // Counter 5 gains one per completion, and counter 4
                                                 // adds the clamped damage for this player.
                                                 GameState.getInstance().addToCounter(player, 5, 1);
                                                 GameState.getInstance().addToCounter(player, 4, applydmg);
                                                 
                                                 FloatingIcon.addSlot(1, 11, -1, -1, -1, 8);
                                                 FloatingIcon.addSlot(2, 11, -1, -1, -1, 8);
                                        
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                // cannotPayShown and slotsFullShown are cleared only here, so each
                                // notice below shows once until an action completes.
                                SlotMath.shiftSlots(player);
                                GameState.getInstance().cannotPayShown[player-1]=false;
                                GameState.getInstance().slotsFullShown[player-1]=false;
                                // Returning right after the shift means the next queued entry, if
                                // any, is first looked at on the next call.
                                return;
                                  
                            }
                        
                        break;
                    case 2:{// check requirements, pay and start
                            
                            // Cost and duration start at Integer.MAX_VALUE. Any action or subtype
                            // not priced below therefore fails the iron check (only iron of
                            // exactly Integer.MAX_VALUE would pass), shows the cannot-pay notice
                            // and stays pending.
                            int cost = Integer.MAX_VALUE;
                            int paymentKind=1;
                            int duration=Integer.MAX_VALUE;
                            
                            switch (actionVal){
                                
                                case 1: { // create unit
                                   
                                    // Subtype s requires bit s-1 of getCapabilities(player).
                                    if (subtype<5 && UnitData.isBitSet(GameState.getCapabilities(player), subtype-1)){
                                            
                                           // A spawn needs the player's matching-slot count below
                                           // half the unit total, for example below 15 when
                                           // levels[2] is 30. This is the same half that
                                           // assignTargets gives each side.
                                           if ((SlotMath.countMatchingSlots(player)<(GameState.getInstance().getConfig().levels[2]>>1))){
                                                
                                                int unitKey=UnitData.getTableValue(GameState.getFaction(player), subtype-1);
                                               
                                                // Unit cost comes from cell 6 and build time from
                                                // cell 5 of the unit's table row.
                                                cost=UnitData.readUnitCell(unitKey, 6);
                                                duration=UnitData.readUnitCell(unitKey, 5);
                                                break;
                                                
                                            } 

                                               // The first time the slots-full notice shows, the
                                               // method returns; later calls leave the outer switch
                                               // instead. Either way the entry stays at status 2
                                               // and is retried every call.
                                               if (!GameState.getInstance().slotsFullShown[player-1]) {
                                                   
                                                   FloatingIcon.addSlot(player, 7, -1, -1, -1, 0);
                                                   GameState.getInstance().slotsFullShown[player-1]=true;
                                                   
                                                  return; 

                                               }
                                           
                                                // not enough slots, wait for the next turn
                                               break statusSwitch;
                                      
                                    }
                                    
                                }
                                // Reached when the subtype is 5 or more or its capability bit is
                                // clear, so cost is still Integer.MAX_VALUE.
                                break;
                                case 2: {// upgrade
                                    
                                    int level=getBaseLevel(player);
                                    // Levels 1 to 3 read the building row at table index level,
                                    // with cost in cell 10 and time in cell 11. At level 4 there
                                    // is nothing left to buy, so the entry is shifted away without
                                    // payment or notice.
                                    if (level<4){
                                        
                                            int buildingKey = UnitData.getTableValue(GameState.getFaction(player), level);

                                             cost=UnitData.readUnitCell(buildingKey, 10);
                                             duration=UnitData.readUnitCell(buildingKey, 11);
                                             break;
                                        }
                                        SlotMath.shiftSlots(player);
                                       return; 
                                }
                                case 3:{ // population increase
                                    if (subtype==7){
                                        
                                          cost=GameState.getInstance().getConfig().levels[14];
                                          duration=GameState.getInstance().getConfig().levels[15];
                                          
                                    }
                                    
                                    else if (subtype==6){
                                        
                                        cost=GameState.getInstance().getConfig().levels[17];
                                        duration=GameState.getInstance().getConfig().levels[18];
                                        
                                    }
                                        
                                    }
                                
                                break;
                                
                                case 4:{//Destroy a tile
                                   
                                    cost=GameState.getSuperweaponPrice(player);
                                    // paymentKind 2 skips both the counter-C check and the
                                    // counter-C payment, so action 4 is paid only from steam.
                                    paymentKind=2;
                                    duration=GameState.getInstance().getConfig().levels[21];
                                    
                                }
                                break;
                                default:
                                    break;
                            }
                            
                            boolean affordable=false; 
                            
                            // For action 4, affordable is assigned inside the condition, and on
                            // success both players get icon type 3 with code 8.
                            if (actionVal==4){
                                
                                // Action 4 is affordable when steam reaches
                                // getSuperweaponPrice(player).
                                if (affordable=GameState.getSteam(player)>=cost){
                                                        
                                    FloatingIcon.addSlot(1, 3, -1, -1, -1, 8);
                                    FloatingIcon.addSlot(2, 3, -1, -1, -1, 8);

                                   } 
                                
                            } 
                            else{
                               if (paymentKind==1){
                                   affordable=GameState.getIron(player)>=cost;
                               }
                                
                            }
                            
                            // The cannot-pay notice shows once and returns. After that this branch
                            // just breaks, leaving the entry at status 2 to be retried each call
                            // until the player can pay.
                            if (!affordable){
                                
                                // capped..
                                if (!GameState.getInstance().cannotPayShown[player-1]) {
                                    FloatingIcon.addSlot(player, 8, -1, -1, -1, 0);
                                    GameState.getInstance().cannotPayShown[player-1]=true; 
                                    
                                    return;
                                }
                                break;
                            }
                                
                                 if (actionVal==4){
                                    // All steam is taken, not just the price, so a player holding
                                    // 300 against a price of 200 banks a charge of 300.
                                    int steam=GameState.getSteam(player);
                                    
                                    // Steam is moved into superweaponCharge, which the completion step
                                    // later turns into damage.
                                    GameState.setSteam(player, 0);
                                    GameState.getInstance().superweaponCharge[player-1]=steam;
                                    
                                    int tmp=GameState.getSuperweaponPrice(player);
                                    // Stores getSuperweaponPrice plus levels[23] through setSuperweaponPrice.
                                    GameState.setSuperweaponPrice(player, tmp+GameState.getInstance().getConfig().levels[23]);
                                    tmp=GameState.getCapabilities(player);
                                    // Clears bit 7 of the capabilities and writes it to (3,9) for
                                    // player 1 or (3,10) for player 2.
                                    tmp&=~(1<<7);
                                    int addr=9;
                                    if (player==2) addr=10;
                                    GameState.getInstance().getDataStore().setInt(3, addr, tmp);
                                    
                                }
                                else if (paymentKind==1) {
                                    // Pays by writing iron minus the cost through setIron.
                                    GameState.setIron(player, GameState.getIron(player) - cost);
                                    
                                }
                                
                                // The due time is the current value (3,0) plus
                                // secondsToTicks(duration).
                                int newValue = currentTick + TimedBehavior.secondsToTicks(duration);

                                            // Writing status 1 sends the entry to the completion
                                            // branch from the next call on. For example, tick 40
                                            // with a duration converting to 20 ticks stores 40 and
                                            // 60.
                                            slotData[baseOffset + 2] = currentTick;
                                            slotData[baseOffset + 3] = newValue;
                                            slotData[baseOffset + 4] = 1; 
                                             if (actionVal==4){
                                      int startSlot=13;  //gem slot
                                      int stateSlot=11; //house slot
                                      if(player==2) {
                                          startSlot=14;
                                          stateSlot=12;
                                      }
                                      
                                       // The start time goes to startSlot and the due time to
                                       // startSlot+2, so player 2 uses slots 14 and 16.
                                       GameState.getInstance().getDataStore().setInt(3, startSlot, currentTick); 
                                       GameState.getInstance().getDataStore().setInt(3, startSlot+2, newValue);

                                      int packedState= GameState.getInstance().getDataStore().getInt(3, stateSlot);
                                      
                                       // packState sets the upper half to 1 and adds one to the
                                       // lower counter, so a state word 0x00020003 becomes
                                       // 0x00010004.
                                       GameState.getInstance().getDataStore().setInt(3, stateSlot, packState(packedState, (short)1, true)); 
                                      
                                  }
                          
                        }
                        
                        break;
                    default:
                        break;
                
                }

            }
           
        }
 }

 // packs a state into the upper 16 bits and a counter into the lower 16 bits
 public static int packState(int current, short value, boolean incrementCounter){
     
     // The old upper half of current is discarded and only its low 16 bits survive. For example,
     // value 2 with current 0x00017FF0 and no increment yields 0x00027FF0.
     short lowerbits= (short)current;
     
     if (incrementCounter) lowerbits++;
     short higherbits=value;
     
     return (higherbits << 16) | lowerbits; 
     
 }
 /**
  * Bit 0 is never examined; the loop stops at the first clear bit from bit 1 upward. Packed 0b0110
  * gives 3, 0b1110 gives 4 and 0 gives 1.
  */
 public static int getBaseLevel(int player){
      // bits represent existance..
        int packed=GameState.getCapabilities(player);

        int index=1;
        
        while ((index<4)  && ((packed&(1<<index))==(1<<index) )) index++;
        
        return index;
     
 }
 
   /**
    * Gives each active unit of side one order per tick, in priority order: retreat, then ordered
    * target in field 16777230, then reply to the attacker in field 16777223, then nearest enemy in
    * sight, then enemy rally point in sight.
    */
   private void assignTargets(final int side, final int enemySide){
       
       // Units are split into two blocks of unitsPerSide slots. With levels[2] at 30, side 1 owns
       // slots 0 to 14 and side 2 owns 15 to 29; an odd total leaves the last slot outside both
       // blocks.
       int unitsPerSide;
       short unitTotal = (short) GameState.getInstance().getConfig().levels[2];
       
       unitsPerSide = unitTotal>> 1;
       
       int playerOffset=(side-1)*unitsPerSide;
       int enemyOffset=(enemySide-1)*unitsPerSide;
       
      for (int prow=0;prow<unitsPerSide; prow++){
          
          int playerPointer=playerOffset+prow;
          
          if (UnitData.isUnitActive(playerPointer)){
              
              // Every active unit reveals the map for its side from its copied position, whichever
              // branch follows, passing field 16777221 as the last argument.
              MapView.getInstance().revealUnit(side, UnitData.getUnitShort(playerPointer, 16777228),UnitData.getUnitShort(playerPointer, 16777229), 0, 0, UnitData.getUnitShort(playerPointer, 16777221));
              
              if (retreating[playerPointer]){
                    
                    UnitData.setUnitShort(playerPointer, 16777230, (short)-1);
                    UnitData.setUnitShort(playerPointer, 16777225, (short)-1);
                    UnitData.setUnitShort(playerPointer, 16777223, (short)-1);
                    
                    waiting[playerPointer]=false;
                    
                    // Targets stay cleared each tick until the route end is within 16 of
                    // fields 16777228/16777229 on both axes.
                    int destX=MapView.getInstance().getDestinationX(playerPointer);
                    int destY=MapView.getInstance().getDestinationY(playerPointer);
                    
                    // arrived back
                    if (Math.abs(destX - UnitData.getUnitShort(playerPointer, 16777228)) <=16 && Math.abs(destY - UnitData.getUnitShort(playerPointer, 16777229)) <= 16){
                        
                        // Arrival ends the retreat, but the targets were already cleared in this
                        // call, so new targeting starts on the next call.
                        retreating[playerPointer]=false;
                        
                    }
                    
                }
              // attack order
              else if (UnitData.getUnitShort(playerPointer, 16777230)!= -1){
                    
                  boolean failActive=false;
                  
                  short targeted=UnitData.getUnitShort(playerPointer, 16777230);
                  
                  // A tile order needs the targeted tile to be active and the enemy rally point
                  // not blocked for this side. The unit must also be within its field-3 range plus
                  // 20 of that point (see isNear); if it is farther, it moves toward the point
                  // instead.
                  if (!SlotMath.isHighByteZero(targeted)){
                      
                       short posx=UnitData.getUnitShort(playerPointer, 16777228);
                       short posy=UnitData.getUnitShort(playerPointer, 16777229);
                               
                               short foeX=(short)MapView.getInstance().rallyX[enemySide-1];
                               short foeY=(short)(MapView.getInstance().rallyY[enemySide-1]-(TileAccess.readCellValue(GameState.getFaction(enemySide), 2)>>1));// eq of rallyY-half unit
                       
                         if (!TileAccess.isTileActive((short)(targeted & 0xff))) failActive=true;
                         
                         if (MapView.getInstance().isBlocked(foeX, foeY, side)){
                             
                             failActive=true;
                             
                         }
                         else{
                             
                             if (isNear(enemySide-1, playerPointer, UnitData.getUnitShort(playerPointer, 3))){
                             
                                // The claimed tile is the enemy side's tile enemySide-1, so side 1
                                // claims tile 1. The attack loop in refresh keeps the claim by
                                // marking that tile occupied.
                                short tileIdx=(short)(enemySide-1);
                                UnitData.setUnitShort(playerPointer, 16777225, targeted);
                                 
                                // assign target to tile..
                                TileAccess.writeTileField(tileIdx, 2, (short)1);
                                TileAccess.writeTileField(tileIdx, 5, (short)playerPointer);
                             
                                MapView.getInstance().updateTarget(playerPointer);
                                
                                // The engagementShown flag limits the engagement icon to once per claim of
                                // the tile.
                                if (!GameState.getInstance().engagementShown[tileIdx]) {
                                    
                                    FloatingIcon.addSlot(tileIdx+1, 6, foeX, foeY, -1, -1);
                                    GameState.getInstance().engagementShown[tileIdx]=true;
                                    
                                }
                                
                             }
                            // else keep chasing to reach 'final' destination if not near..
                            else if (Math.abs(UnitData.getUnitShort(playerPointer, 16777218)-foeX) >=16 || Math.abs(UnitData.getUnitShort(playerPointer, 16777219)-foeY) >=16){
                                
                                 // A move is queued only when fields 16777218/16777219 are 16 or
                                 // more from the point on either axis. Once those fields hold a
                                 // point within 16, later calls queue nothing.
                                 MoveController.getInstance().queueMove((short) playerPointer, posx, posy, foeX, foeY, false);
                                 
                            }
                            
                         }
                       
                  }
                  else if (UnitData.isUnitActive(targeted)) {

                     // The target unit is attacked only while its cell is occupied for side and
                     // isAllowed holds.
                     short posx=UnitData.getUnitShort(playerPointer, 16777228);
                     short posy=UnitData.getUnitShort(playerPointer, 16777229);

                             short foeX=UnitData.getUnitShort(targeted, 16777228);
                             short foeY=UnitData.getUnitShort(targeted, 16777229);

                         if (!MapView.getInstance().isBlocked(foeX, foeY, side)){
                             
                             if (isAllowed(playerPointer, targeted)){

                                 // chasing
                                 if (withinRange(targeted, playerPointer, UnitData.getUnitShort(playerPointer, 3))){

                                     // Within field-3 range the unit engages: it stores the target
                                     // in 16777225 and writes itself into the target's attacker
                                     // field. The target answers through its reply branch unless
                                     // it is retreating or already has an order.
                                     UnitData.setUnitShort(playerPointer, 16777225, targeted);
                                     UnitData.setUnitShort(targeted, 16777223, (short)playerPointer);
                                     waiting[playerPointer]=true;

                                     MapView.getInstance().updateTarget(playerPointer);

                                 } else {
                                     
                                     boolean chase=false;
                                     
                                     // A unit that has already engaged (waiting set) gives up once
                                     // the target leaves its field-8 range. A unit that has not
                                     // engaged keeps chasing at any distance.
                                     if (waiting[playerPointer]){
                                         
                                         if (!withinRange(targeted, playerPointer, UnitData.getUnitShort(playerPointer, 8))){
                                         
                                             failActive=true;
                                             
                                         } 
                                         else {
                                             
                                             chase=true;
                                         }    
                                         
                                     } 
                                     else {
                                         
                                         chase=true;
                                         
                                     }        

                                     // attack move
                                     if (chase)
                                     if (Math.abs(UnitData.getUnitShort(playerPointer, 16777218)-foeX) >=16 || Math.abs(UnitData.getUnitShort(playerPointer, 16777219)-foeY) >=16){

                                         MoveController.getInstance().queueMove((short) playerPointer, posx, posy, foeX, foeY, false);

                                     }
                                    
                                 }
                                
                             }
                              else {
                                 
                                    failActive=true;
                                    
                                }    
                            
                         }
                        else{

                            failActive=true;
                        
                        } 
                  }
                  else  failActive=true;
                  
                  // Failure clears the order and the engaged target but leaves the attacker field
                  // 16777223, so a unit that was hit can still reply on the next call.
                  if (failActive){
                   // purge invalid tables..
                  UnitData.setUnitShort(playerPointer, 16777230, (short)-1);
                  UnitData.setUnitShort(playerPointer, 16777225, (short)-1); 
                  MapView.getInstance().updateTarget(playerPointer);
                   
                  }
            }
            else {
                  // attacked by another unit, reply
                  short attacker;
                  // A reply order takes priority over the sight scans: the attacker becomes the
                  // ordered target, and continue skips the nearest-enemy and rally checks. An
                  // attacker that is inactive or not allowed is simply forgotten.
                  if ((attacker=UnitData.getUnitShort(playerPointer, 16777223))!=-1){
                      
                      if (UnitData.isUnitActive(attacker) && isAllowed(playerPointer, attacker)){
                              
                              UnitData.setUnitShort(playerPointer, 16777230, attacker);
                              UnitData.setUnitShort(playerPointer, 16777223, (short)-1); 

                              retreating[playerPointer]=false;
                              waiting[playerPointer]=false;

                              continue;
                          
                      }
                      
                      UnitData.setUnitShort(playerPointer, 16777223, (short)-1);
                      
                 }      

                   // nearest enemy in sight
                   int nearest=-1;
                   // Squared distances start at 99999, so an enemy 317 or more away (317 squared
                   // is 100489) is never chosen, even inside a larger field-8 range. Ties keep the
                   // lower slot because the comparison is strict.
                   int nearestDistance=99999;

                   for (int o=0;o<unitsPerSide; o++){

                       int targetPointer=enemyOffset+o;

                    if (withinRange(targetPointer,playerPointer, UnitData.getUnitShort(playerPointer, 8))
                                   && UnitData.isUnitActive(targetPointer) && isAllowed(playerPointer, targetPointer)){

                      int u=UnitData.getUnitShort(targetPointer, 16777228)-UnitData.getUnitShort(playerPointer, 16777228);
                      int v=UnitData.getUnitShort(targetPointer, 16777229)-UnitData.getUnitShort(playerPointer, 16777229);
                      if (u<0) u=-u;
                      if (v<0) v=-v;
                      int distance=u*u+v*v;
                      if (distance<nearestDistance){
                          nearestDistance=distance;
                          nearest=targetPointer;
                      }

                   }   

                   }  

                   if (nearest>=0){
                       UnitData.setUnitShort(playerPointer, 16777230, (short)nearest);
                       retreating[playerPointer]=false;
                       waiting[playerPointer]=false;

                   }
                   
                  // enemy rally point in sight
                  if (isNear(enemySide-1, playerPointer, UnitData.getUnitShort(playerPointer, 8)) ){
                    
                      // Runs after the nearest-enemy choice and replaces it whenever the enemy
                      // rally point is also in sight. The tile code built from enemySide-1 fails
                      // isHighByteZero, and its low byte is the tile index.
                      UnitData.setUnitShort(playerPointer, 16777230, SlotMath.toTileCode((short)(enemySide-1)));
                      retreating[playerPointer]=false;
                      waiting[playerPointer]=false;
                      
                  }
                   
            }
            
        } 
          
      }
          
  }

     /**
      * Inclusive squared-distance test on the copied positions. For example, dx 30 and dy 40 give
      * 2500, which passes a range of 50 (2500) but fails 49 (2401).
      */
     private static boolean withinRange(final int targetIndex, final int sourceIndex, final int attackRange){
            
                short atx=UnitData.getUnitShort(targetIndex, 16777228);
                short aty=UnitData.getUnitShort(targetIndex, 16777229);
                short sourcex=UnitData.getUnitShort(sourceIndex, 16777228);
                short sourcey=UnitData.getUnitShort(sourceIndex, 16777229);
                
                int u=atx- sourcex;
                int v=aty-sourcey;
                int k=u*u+v*v;
                
                if (k<=attackRange*attackRange) return true;
                
                return false;
        }
        
  /**
   * Here player is a zero-based side index into the rally arrays, while getFaction takes player+1.
   * The radius is attackRange plus 20, so a range of 50 passes squared distances up to 4900.
   */
  private static boolean isNear(final int player,  final int ref, final int attackRange){
      
      short rallyx=(short) (MapView.getInstance().rallyX[player]);
      short rallyy=(short) (MapView.getInstance().rallyY[player]-(TileAccess.readCellValue(GameState.getFaction(player+1), 2)>>1));// eq of rallyY-half unit
     
      short sourcex=UnitData.getUnitShort(ref, 16777228);
      short sourcey=UnitData.getUnitShort(ref, 16777229);
      
      int u=Math.abs(rallyx- sourcex);
      int v=Math.abs(rallyy - sourcey);
      int k=u*u+v*v;
      
      if (k<=(attackRange+20)*(attackRange+20)) return true;
                
      return false;
  
  }
  
  /**
   * With both constants at 2, a target whose field 21 is 2 may only be taken by a unit whose field
   * 22 is also 2; every other combination is allowed.
   */
  private static boolean isAllowed(int ref, int target){
      
      if (UnitData.getUnitShort(target, 21)==TurnController.homeState && UnitData.getUnitShort(ref, 22)!=TurnController.idleState){
          
          return false;
          
      } 
      
      return true;
      
  }
  /**
   * Only active tiles 0 and 1 take damage. Unit hits subtract the faction cell 5 of owner side
   * tileIndex+1 from the damage, so health 200, damage 30 and cell 10 leave 180; independent hits
   * skip that reduction. Health is clamped to 0, and a tile at 0 gets state 5 at once.
   */
  private static void applyDamage(int tileIndex, int dmg, boolean independent){
      
           if ((tileIndex>-1) && (tileIndex<2) && TileAccess.isTileActive(tileIndex)){

                                        short newhp=TileAccess.readTileField(tileIndex, 3);
                                        
                                       newhp=(short)(newhp-(dmg-(independent?0:TileAccess.readCellValue(GameState.getFaction(tileIndex+1),5))));
                                        
                                        if (newhp<0) newhp=0;
                                       TileAccess.writeTileField(tileIndex, 3, newhp);
                                        if (newhp<=0) TileAccess.writeTileField(tileIndex, 2, (short)5);
                                
        }
      
  }
  /**
   * Copies each per-player total into bank 1, with player 1 in odd slots 7 to 17 and player 2 in
   * the even slot right after each. refresh calls it when the match result is recorded.
   */
  public static void saveStats() {

        GameState.getInstance().getDataStore().setInt(1, 7, GameState.getInstance().p1SuperweaponShots);
        GameState.getInstance().getDataStore().setInt(1, 8, GameState.getInstance().p2SuperweaponShots);

        GameState.getInstance().getDataStore().setInt(1, 9, GameState.getInstance().p1SuperweaponDamage);
        GameState.getInstance().getDataStore().setInt(1, 10, GameState.getInstance().p2SuperweaponDamage);

        GameState.getInstance().getDataStore().setInt(1, 11, GameState.getInstance().p1Kills);
        GameState.getInstance().getDataStore().setInt(1, 12, GameState.getInstance().p2Kills);

        GameState.getInstance().getDataStore().setInt(1, 13, GameState.getInstance().p1UnitsSpawned);
        GameState.getInstance().getDataStore().setInt(1, 14, GameState.getInstance().p2UnitsSpawned);

        GameState.getInstance().getDataStore().setInt(1, 15, GameState.getInstance().p1SteamGathered);
        GameState.getInstance().getDataStore().setInt(1, 16, GameState.getInstance().p2SteamGathered);

        GameState.getInstance().getDataStore().setInt(1, 17, GameState.getInstance().p1IronGathered);
        GameState.getInstance().getDataStore().setInt(1, 18, GameState.getInstance().p2IronGathered);
  
  } 
}
