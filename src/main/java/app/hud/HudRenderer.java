/*
 * Draws the bottom HUD panel: a fixed background strip, a context area, two timer bars and a row
 * of iron, steam and level counters. The context area shows one of three things: a single selected
 * actor's stats, up to six unit icons with health bars, or the production queue with its progress
 * bar. loadStep is called repeatedly during loading to reload images and cut digit glyphs from
 * font strips, and unload evicts them again. updateTiming runs each tick: it replaces a missing or
 * state-64 selection from the unit list and, once a second, polls GameState and sets dirty flags.
 * draw repaints the counters and context area only when those flags are set, draws running timer
 * bars on every call, and then clears the flags. The setters setModel, setItems, layout and
 * refresh pick the view through state and force a repaint.
 */
package app.hud;

import java.util.Vector;

import actor.Actor;
import actor.GameState;
import actor.MapView;
import actor.TileAccess;
import ai.SlotMath;
import app.game.ScreenManager;
import core.GameCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Panel whose layout fields are static and computed from GuiManager.screenHeight. The counter
 * dirty flags and drawMode are also static, so every instance shares them.
 */
public final class HudRenderer extends Panel
{
	/**
	 * Selects the context view in draw. 0 draws nothing there, 1 is the single model set by
	 * setModel, 2 is the item list set by setItems, and 3 is the queue set by layout.
	 */
	private int state = 0;
 	/**
 	 * This static layout is computed once at class load, so GuiManager.screenHeight must be set
 	 * before then. The panel occupies the bottom 48 px; on a 320 px screen bottomY is 272 and
 	 * panelY is 284.
 	 */
 	private static int bottomY = GuiManager.screenHeight - 48; 	
 	/**
 	 * Every Y position below is derived from panelY or bottomY, so moving bottomY shifts the whole
 	 * panel.
 	 */
 	private static int panelY = bottomY + 12;
 	private static int timerBarY = panelY;
 	private static int timerIconY = panelY; 	
 	private static int selectedNameY = panelY + 7;
 	private static int attIconY = panelY + 25;
 	/**
 	 * Rewritten by draw on every stats pass: 19 for the left column, or 80 once attack has taken
 	 * that column.
 	 */
 	private static int attIconX;
 	private static int defIconY = attIconY;
 	private static int attValueY = attIconY;
 	private static int attValueX;
 	private static int defValueY = attIconY;
 	private static int ironValueY = attIconY;
 	private static int steamValueY = attIconY;
 	private static int trainTextY = panelY + 9;
 	private static int trainBarY = panelY + 9; 	
 	private static int queueRowY = panelY + 17;
 	private static int queueIconY = panelY + 9;
 	private static int upgradeImageY = panelY + 13;
 	private static int upgradeTextY = panelY + 13;
 	private static int upgradeBarY = upgradeImageY + 9;
 	/**
 	 * Indexed by health percent / 25, clamped to 3. For example, 60% gives index 2 (0xFFFF00), and
 	 * 100% gives 4, which clamps to 0xFF66.
 	 */
 	private static int[] healthBarColors = {0xFF0000, 0xFFAA00, 0xFFFF00, 0xFF66};
 	/**
 	 * The counters row sits 5 px below bottomY, inside the background strip and above the area
 	 * cleared at panelY.
 	 */
 	private static int whiteValueY = bottomY + 5;
 	private static int orangeValueY = whiteValueY;
 	private static int greenValueY = whiteValueY;
 	private static int unitIconY = panelY + 11;
 	private static int unitBarY = unitIconY + 18; 	
 	private Actor selectedUnit;
 	private Vector units;
 	private boolean needsBackground = true;
 	private boolean needsBar = true;
 	private boolean needsInfo = true;
 	private boolean queueChanged = true;
 	private boolean progressChanged = true;
 	/**
 	 * Holds the active side's 30-entry slice of register 5 as it was last seen, so refreshTrain
 	 * can detect any queue change.
 	 */
 	private int[] lastStats = new int[30];
 	/**
 	 * trainStart, trainEnd and trainTick cache the front entry's start, end and the tick last
 	 * seen, so progress is redrawn only when one of them moves.
 	 */
 	private int trainStart;
 	private int trainEnd;
 	private int trainTick;
 	private int lastTrainStatus = 0;
 	/**
 	 * 0 means no selection, 1 a plain list, 2 a group list and 3 a single model. updateTiming uses
 	 * it to choose how to replace a lost selection.
 	 */
 	private static int drawMode = 0;
 	/**
 	 * These three flags make draw repaint the counters row. loadStep, reset, a background repaint
 	 * and updateTiming set them.
 	 */
 	private static boolean countDirty = true;
 	private static boolean rateDirty = true;
 	private static boolean levelDirty = true;
 	/**
 	 * lastRateA and lastRateB hold steam and steam income; lastCountA and lastCountB hold iron and
 	 * iron income, as compared in updateTiming.
 	 */
 	private static int lastRateA = 0;
 	private static int lastRateB = 0;
 	private static int lastCountA = 0;
 	private static int lastCountB = 0;
 	private static int lastLevel = 0;
 	/**
 	 * Upper 16 bits of data store entries (3, 11) and (3, 12) as last polled.
 	 */
 	private static short lastTimerA = 0;
 	private static short lastTimerB = 0;
 	/**
 	 * Starts at 0, so the first updateTiming call polls GameState at once.
 	 */
 	private long lastRefreshMs;
 	private static int upgradePercent = 0;
	
 	public HudRenderer()
 	{
 		super();
 		// reset raises every flag, so the first draw paints the full panel.
 		this.reset();
 	}
 	                     
 	/**
 	 * Loads one group per call, keyed on the shared loadStage. Indexes between the labels only
 	 * advance the counter, so starting from 0 it takes 61 calls to reach 60. At 60 the index is
 	 * not advanced, so every later call returns true again.
 	 */
 	public static boolean loadStep()
 	{
        switch (loadStage)
        {
        // drawMode goes back to 0 so a new session starts with no selection kind.
        case 0:
        	drawMode = 0;
       		((ScreenManager)GameCanvas.engine).reloadImage("btm_L");
       		((ScreenManager)GameCanvas.engine).reloadImage("btm_R");
       		((ScreenManager)GameCanvas.engine).reloadImage("btm_R2");
       		((ScreenManager)GameCanvas.engine).reloadImage("btm_C");
       		      		 
                break;
        case 20:
              	for (int i = 0; i < 10; i++)
               		((ScreenManager)GameCanvas.engine).reloadImage("mm" + i);
               		                
                
                break;      
        case 30:
        	((ScreenManager)GameCanvas.engine).reloadImage("f_green");
        	((ScreenManager)GameCanvas.engine).reloadImage("f_white");
        	((ScreenManager)GameCanvas.engine).reloadImage("f_orange");
        	((ScreenManager)GameCanvas.engine).reloadImage("btm_timer"); 
                
                break;
        case 40:
        	((ScreenManager)GameCanvas.engine).reloadImage("f_att");
       		((ScreenManager)GameCanvas.engine).reloadImage("f_def");
        	((ScreenManager)GameCanvas.engine).reloadImage("f_iron");
        	((ScreenManager)GameCanvas.engine).reloadImage("f_lvl");
       		((ScreenManager)GameCanvas.engine).reloadImage("dia_arrow");
                
                break;
        // loadIcons loads each strip, cuts its glyphs and then evicts the strip. It must run after
        // stage 30 has reloaded those strips.
        case 50:
        	loadIcons("f_green");
        	loadIcons("f_white");
        	loadIcons("f_orange");  
                
                break;          
        case 60:
        	// Forces the counters row to be drawn with the newly cut glyphs.
        	countDirty = true;
        	rateDirty = true;
        	levelDirty = true;
                System.out.println("HUD initialization completed");
                
                return true;
        }
        
        ++loadStage;
        return false;
    }
 	
    private void setSelected(Actor unit)
    {
    	this.selectedUnit = unit;
    	// Both flags make the next draw clear and repaint the context area.
    	this.needsBar = true;
    	this.needsInfo = true;
    }
    
    public final void setModel(Actor unit)
    {
    	setSelected(unit);
    	
    	// drawMode 3 tells updateTiming that a single model is shown. Losing it then clears the
    	// selection instead of picking from a list.
    	drawMode = 3;
    	this.state = 1;    	
    }
    
    public final Actor getModel()
    {
		return this.selectedUnit;
    }    
    
    /**
     * Selects the first element even if it is inactive; updateTiming replaces it once it is null
     * or in state 64. isGroup picks drawMode 2 over 1.
     */
    final void setItems(Vector items, boolean isGroup)
    {
    	this.units = items;
    	
    	// With a null or empty vector, the previous selectedUnit is kept, although state still
    	// switches to 2.
    	if (this.units != null && this.units.size() > 0)
    	{
        	setSelected((Actor)items.elementAt(0));
    	}
    	    	   	
    	this.state = 2;
    	this.needsInfo = true;
    	
    	if(isGroup)
    	{
    		drawMode = 2;
    		
    		return;
    	}
    	    		    	   	
    	drawMode = 1;    	    	
    }
    
    final void refresh()
    {
    	// drawMode is left unchanged here. reset forces the background, counters and context area
    	// to repaint.
    	this.selectedUnit = null;
    	this.units = null;
       	this.state = 0;    	
       
       	this.reset();       	
    }    
    
    final void setGroups(int index, Vector[] vectors)
    {
		// vectors[index] may be null; setItems handles that by keeping the old selection.
		this.setItems(vectors[index], true);
    }
    
    /**
     * Each glyph is made by drawing the strip shifted left by i * 4 px into a 4x5 image, so only
     * cell i lands inside it. For example, i = 3 draws at x -12 and captures the digit 3.
     */
    private static void loadIcons(String name)
    {
		Image image;    	
    	
		if ((image = ((ScreenManager)GameCanvas.engine).loadImage(name)) != null)
		{
			// the strip holds the digits 0-9 followed by plus and minus, 4 pixels apart
			for (int i = 0; i < 12; i++)
			{
				Image glyph = Image.createImage(4, 5);    	
				Graphics gr = glyph.getGraphics();  
				gr.drawImage(image, -(i << 2), 0, Graphics.TOP| Graphics.LEFT);
	
				if (i < 10)
		   			 ((ScreenManager)GameCanvas.engine).images.put(name + i, glyph);         		      			 
		   		else if (i == 10)
		   			((ScreenManager)GameCanvas.engine).images.put(name + "plus", glyph);
		   		else if (i == 11)
				 	((ScreenManager)GameCanvas.engine).images.put(name + "minus", glyph);    		 	                      		                      		 
			} 
			
   	 		// Only the green strip gets a slash glyph. It comes from the thirteenth cell, 12 * 4 =
   	 		// 48 px in.
   	 		if (name == "f_green")
   	 		{   	 			
				Image glyph = Image.createImage(4, 5);    	
				Graphics gr = glyph.getGraphics();
				gr.drawImage(image, -48, 0, Graphics.TOP| Graphics.LEFT);
				((ScreenManager)GameCanvas.engine).images.put(name + "slash", glyph);				         			
                 
   	 		} 
		}		
		
		((ScreenManager)GameCanvas.engine).evictImage(name);				    	
	} 	
	
  
    /**
     * Called each tick; replaces a dead selection, then throttles the GameState polling to once
     * per second.
     */
    public final void updateTiming()
    {
    	super.updateTiming();
    	
        // A replacement is looked for only when nothing is selected or the selection is in state
        // 64. In drawMode 0 nothing happens.
        if (this.selectedUnit == null || this.selectedUnit.state == 64)
        {
		Actor firstActive = null;
		
		switch(drawMode)
		{
		case 1: case 2:
			
	        if (this.units != null && this.units.size() > 0)
			{
	        	int activeCount = 0;
	        	boolean foundNonNull = false;
	        	
	        	
	         	// The scan stops at the second active actor, because only none, one or more than
	         	// one matters. For example, with [inactive A, active B, active C] it stops at C
	         	// with firstActive B.
	         	for (int i = 0; i < this.units.size(); i++)
				{
	    			if (!(((Actor)this.units.elementAt(i)).active))
	    				continue;
	    			
	    			++activeCount;	    			
				    	        		    		
		    		if (foundNonNull == false) 
		    		{
		    			firstActive = (Actor)this.units.elementAt(i);
		    			foundNonNull = true;		        			
		    		}
		    		
		    		if (activeCount > 1) 
		        		break;			
				}
	         	
	         	// With several active actors, the first active one becomes the selection while
	         	// state and drawMode stay as they are.
	         	if (activeCount > 1) 
				{
		        	this.setSelected(firstActive);
		        	
				    break;
				}
	         	else if (activeCount == 1)
				{
					// With exactly one actor left, the view switches to the single-model panel
					// (state 1, drawMode 3), unless the queue view (state 3) is showing.
					if (this.state != 3)
					{
				       	this.setModel(firstActive);
				       	
				       	break;
					}
					
		        	this.setSelected(firstActive);
		        	
					break;
				}

	       		// With no active actors left, the selection is dropped and drawMode goes to 0.
	       		// state stays 2, so draw keeps listing the vector, which now has no active
	       		// entries.
	       		this.setSelected(null);
		       	drawMode = 0;
	        	break;
		    }
	        
	        // A null or empty list is handled the same way as one with no active actors.
	        this.setSelected(null);
	       	drawMode = 0;
	        break;				

		case 3:
        	// A lost single model is simply cleared. state stays 1, and draw skips its stats
        	// because selectedUnit is null.
        	this.setSelected(null);
	       	drawMode = 0;	
	       	
	        break;
		}
        }
        
		// The list view is repainted every tick so the health bars follow damage.
		if (this.state == 2)
			this.needsInfo = true;					

		int timerStateA;
	    if ((System.currentTimeMillis()  - this.lastRefreshMs) > 1000L )
	    {
	    	lastRefreshMs = System.currentTimeMillis() ;

	    	// Iron and its income are compared as a pair; a change in either marks the counters
	    	// dirty.
	    	int counterC = GameState.getIron(GameState.getActiveSide());
	        int counterD = GameState.getIronIncome(GameState.getActiveSide());
	        
	        if (lastCountA != counterC || lastCountB != counterD)
	        {
				lastCountA = counterC; 
				lastCountB = counterD;
				countDirty = true;
	        }	        
	        
	        int counterA = GameState.getSteam(GameState.getActiveSide());
	        int counterB = GameState.getSteamIncome(GameState.getActiveSide());
	        
	        if (lastRateA != counterA || lastRateB != counterB)
	        {
	        	lastRateA = counterA;
	        	lastRateB = counterB;
	        	rateDirty = true;
	        }
	        
	        // The third counter is SlotMath.countMatchingSlots, and draw renders it in green at x
	        // 114.
	        int countMatchingSlots = SlotMath.countMatchingSlots(GameState.getActiveSide());
	        
			 if (lastLevel != countMatchingSlots)
			 {
		        	lastLevel = countMatchingSlots;
		        	levelDirty = true;
			 } 				 
	        
			   boolean changedA = false; 
			   boolean changedB = false;			
		       int slot = 3; 
		       int prodSlotIdx = 11;
		       // Row 3, columns 11 and 12 of the data store carry timer flags in their upper 16
		       // bits; draw treats 1 as running.
		       int currentStatA = GameState.getInstance().getDataStore().getInt(slot, prodSlotIdx);
		        
		       timerStateA = currentStatA >> 16;
		       if (lastTimerA != timerStateA)
		       {
		    	   changedA = true;
					lastTimerA = (short)timerStateA;
					
		       }			       
		        
		       prodSlotIdx = 12;
		       int currentStatB = GameState.getInstance().getDataStore().getInt(slot, prodSlotIdx);
		       int timerStateB = currentStatB >> 16;
		       if (lastTimerB != timerStateB)
		       {
					changedB = true;
					lastTimerB = (short)timerStateB;						
		       }		     
		        
		       // draw's black fill covers both timer bars (x 35 and 74 at panelY). Forcing
		       // needsInfo therefore erases a bar whose timer has stopped.
		       if (changedA || changedB)
		       {
					this.needsInfo = true; 						
		       }							     
	    }	 							
    }
    
    public final void draw(Graphics gr)
    {
        // width and height are reused as scratch values for the timer flags and elapsed ticks;
        // their names do not match that use.
        int width, height;
        Image image;
                
    	if (this.needsBackground)
 		{    		
    		// The background is four images at x 0, 5, 125 and 131. btm_C covers the counters row,
    		// so the counters are marked dirty to be redrawn on top.
    		gr.drawImage(((ScreenManager)GameCanvas.engine).loadImage("btm_L"), 0, bottomY, Graphics.TOP| Graphics.LEFT);
    		gr.drawImage(((ScreenManager)GameCanvas.engine).loadImage("btm_C"), 5, bottomY, Graphics.TOP| Graphics.LEFT);
    		gr.drawImage(((ScreenManager)GameCanvas.engine).loadImage("btm_R"), 125, bottomY, Graphics.TOP| Graphics.LEFT);
    		gr.drawImage(((ScreenManager)GameCanvas.engine).loadImage("btm_R2"), 131, bottomY, Graphics.TOP| Graphics.LEFT);    		
    		
    		countDirty = true;
           	rateDirty = true;
           	levelDirty = true;    		    		    		    		    		
    	} 
    	
    	if (this.needsBackground || this.needsBar || this.needsInfo)
    	{
    		gr.setColor(0x000000);    	
    		// Clears the 120x36 context area starting at x 5; this also wipes both timer bars.
    		gr.fillRect(5, panelY,120, 36);
    	}    		   	     	     	  			
    	
        // needsBar only feeds the fill check above, so it is cleared right away.
        this.needsBar = false;
        
        switch (this.state)
        {
        case 1: 
        	
                if (this.needsInfo)
                {
                	// The name is hidden while the actor is upgrading, because that branch draws
                	// an upgrade bar in its place.
                	if (this.selectedUnit != null && !selectedUnit.isUpgrading())
                    {                            
                   		if (this.selectedUnit != null && selectedUnit.getLabel() != null)
                   		{
                   			if (selectedUnit.isControlPoint())
                   			{
                            	// For control points, tile field 2 picks the colour: 2 or 6 gives
                            	// 0xFF4444, 3 or 7 gives 0x11FF88, and any other value gives
                            	// white.
                            	int field = TileAccess.readTileField(selectedUnit.index, 2);
                            	
                            	if (field == 2 || field == 6)
                            		gr.setColor(0xFF4444);
                            	else if (field == 3 || field == 7)
                            		gr.setColor(0x11FF88);
                            	else
                 				gr.setColor(0xFFFFFF);
                 			} 
                   			else 
                   			{
                   				// For other actors, owner 1 is drawn in 0xFF4444 and every other
                   				// owner in 0x11FF88.
                   				if (selectedUnit.getOwner(selectedUnit.index) == 1) 
                   					gr.setColor(0xFF4444);
                   				else 
                   					gr.setColor(0x11FF88);
                   			}
                   			
                            gr.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));                                                        
                            // x 65 is the middle of the 5..125 context area.
                            gr.drawString(selectedUnit.getLabel(), 65, selectedNameY, Graphics.TOP | Graphics.HCENTER);
                   		}
                   			                					                       			                              
                    } 
                    
                	// Stats are drawn only for an actor that is flagged selected and not in state
                	// 64.
                	if (this.selectedUnit != null && this.selectedUnit.state != 64)
                	{
                		if (this.selectedUnit.selected)
                		{
                            boolean isPlayer = this.selectedUnit.friendly;

                            attIconX = 19;
                            attValueX = 40;   
                            
                            // Friendly actors show attack in the left column and move defence to
                            // the right column (80 and 101). Other actors show defence on the left
                            // (19 and 40).
                            if (isPlayer)
                            {
                            	// An attack of -1 or less means there is none, so neither icon nor
                            	// value is drawn.
                            	if (this.selectedUnit.getAttack() > -1)
                            	{
                                    gr.drawImage(((ScreenManager)GameCanvas.engine).loadImage("f_att"), attIconX, attIconY, 20);
             
                                    drawText(gr, this.selectedUnit.getAttack(), 38, attValueY, "f_green");
                            	}
                            	
                                attIconX = 80;
                                attValueX = 101;
                            }
                            
                            boolean isNotMap = !selectedUnit.isControlPoint();
                            if (isNotMap) 
                            {                            	
                            	if (this.selectedUnit.getDefence() > -1)
                            	{
                           				gr.drawImage(((ScreenManager)GameCanvas.engine).loadImage("f_def"), attIconX, defIconY, 20);                    
                	                    
                            	    	drawText(gr, selectedUnit.getDefence(), attValueX, defValueY, "f_green");                         	    	                        	    	                          	
                            	}
                            } 
                            else if (this.selectedUnit.isUpgrading()) 
                            {                            	
	                         	 // An upgrading control point shows an icon and a 41 px bar filled
	                         	 // to tile field 6 percent. For example, 50 gives 41 * 50 / 100 =
	                         	 // 20 px.
	                         	 if ((image = ((ScreenManager)GameCanvas.engine).loadImage(CommandCenter.cmdPrefix + "16")) != null)                        		 	
	                         		 gr.drawImage(image, 32, upgradeImageY, 20);
	                         	 
	                         	upgradePercent = TileAccess.readTileField(selectedUnit.index, 6);
	                         	 gr.setColor(0x555555);
	                         	 gr.fillRect(51, upgradeBarY, 41,4);                 	 
	                         	 gr.drawImage(((ScreenManager)GameCanvas.engine).loadImage("t_upgrading"), 51, upgradeTextY, 20);                          	 
	                         	 
	                         	 int progressPx = 41 * upgradePercent / 100;
	                         	 gr.setColor(0x5599FF);                        	 	    
	                         	 gr.fillRect(51, upgradeBarY, progressPx,4);      
							} 
							else 
							{
								Image iconImage = null;
                            	// signedIncome is indexed by index - 2, so this branch needs an
                            	// index of at least 2.
                            	int count = MapView.getInstance().signedIncome[selectedUnit.index-2];
                            	String pattern = "f_";
                            	
                            	// Tile field 1 picks the resource: 11 shows steam with an orange
                            	// signed delta, and 12 shows iron with a white one.
                            	int field = TileAccess.readTileField(selectedUnit.index, 1);
                            	switch(field)
								{
								case 11:
									iconImage = ((ScreenManager)GameCanvas.engine).loadImage("f_steam");                                                 		
									drawDelta(gr, 44, steamValueY, count, pattern + "orange");			
                                   	 
                                   	 break;
								case 12:
									iconImage = ((ScreenManager)GameCanvas.engine).loadImage("f_iron");                                                 		
									drawDelta(gr, 34, ironValueY, count, pattern + "white");			
            				
                                   	 break;                                   			
								}                                    					

								gr.drawImage(iconImage, 19, attIconY, 20);
								attIconX = 80;
								attValueX = 99;                                		                                 	
                              	gr.drawImage(((ScreenManager)GameCanvas.engine).loadImage("f_lvl"), attIconX, defIconY, Graphics.TOP |Graphics.LEFT);    
                             	// Tile field 7 is shown one-based, so a stored 0 is drawn as 1.
                             	int level = TileAccess.readTileField(this.selectedUnit.index, 7);
                             	drawText(gr, level + 1, attValueX, defValueY, "f_white");                   			                                	
							}                                    	                                    
                		}                                    	                                    	
                    } 
                                      
				}
                break;
        case 2:
        	
        	// Repaints only when needsInfo is set; updateTiming sets it every tick in this view.
        	if (this.needsInfo) 
        	   	drawUnitList(gr, this.units);                             	                        	
              	
           	break;
        case 3:
        	
            // refreshTrain runs first, so queueChanged and progressChanged are current before
            // deciding whether to draw.
            this.refreshTrain();
            
        	if (this.needsInfo || this.queueChanged || this.progressChanged) 
         	    this.drawQueue(gr);               	          	     
                                   	
         	break;
        }
        
        // These are cleared after the context pass, so the next draw repaints only what something
        // flags again.
        this.needsBackground = false;
        this.needsInfo = false;
                 
        // the upper 16 bits flag a running timer
 		if ((width = GameState.getInstance().getDataStore().getInt(3, 11) >> 16) == 1)                   		
 		{
			GameState.getFaction(1);

            gr.drawImage(((ScreenManager)GameCanvas.engine).loadImage("btm_timer"), 31, timerIconY, Graphics.TOP| Graphics.LEFT);
        	width = 0;
		    // The span is end (3, 15) minus start (3, 13), forced to at least 1 so the division
		    // below cannot divide by zero.
		    int timerEnd = GameState.getInstance().getDataStore().getInt(3, 15);
			int timerStart = GameState.getInstance().getDataStore().getInt(3, 13);
        	int span = timerEnd - timerStart;
        	if (span <= 0)
            {
            	span = 1;
            }	            	
            
        	// Elapsed ticks are clamped to the range 0..span.
        	height = GameState.getTicks() - GameState.getInstance().getDataStore().getInt(3, 13);
        	if (height < 0) 
        		height = 0;
        	else if (height > span)  
        		height = span;
	            	
            // The bar is 20 px wide. For example, span 100 with 50 elapsed gives 10 px.
            int progressPx = height * 20 / span; 
            // With fewer than 5 ticks left, GameState.running is set to true on each draw until
            // the timer flag drops.
            if ((span - height) < 5)
            {
		    	   GameState.running = true ;	    				    	   
            } 
            
            gr.setColor(0xFF0000);
            gr.fillRect(35, timerBarY, progressPx, 2);
        }
 		
  		// The second timer mirrors the first, using columns 12, 14 and 16. It draws at x 70/74 in
  		// green and sets GameState.loading instead.
  		if ((height = GameState.getInstance().getDataStore().getInt(3, 12) >> 16) == 1) 
  		{
            GameState.getFaction(2);
   
        	gr.drawImage(((ScreenManager)GameCanvas.engine).loadImage("btm_timer"), 70, timerIconY, Graphics.TOP| Graphics.LEFT);
        	
            height = 0;
            
	 	    int timerEnd = GameState.getInstance().getDataStore().getInt(3, 16);
        	int timerStart = GameState.getInstance().getDataStore().getInt(3, 14);
        	int span = timerEnd - timerStart;
        	if (span <= 0)
        		span = 1;
            
        	width = GameState.getTicks() - GameState.getInstance().getDataStore().getInt(3, 14);
 
            if (width < 0) 
            	width = 0;
                
            else if (width > span) 
            	width = span;
  
            int progressPx = width * 20 / span; 
            if ((span- width) < 5)
            {
		    	   GameState.loading = true ;	    				    	   
            } 
            
            gr.setColor(0x00FF00);
            gr.fillRect(74, timerBarY, progressPx, 2);
        }
  		
  		if(countDirty || rateDirty || levelDirty)
  		{
    		// Repainting btm_C erases the old digits before new ones are drawn; all three counters
    		// are redrawn together.
    		gr.drawImage(((ScreenManager)GameCanvas.engine).loadImage("btm_C"), 5, bottomY, Graphics.TOP| Graphics.LEFT);
    		countDirty = false;
    		
   			 int y = whiteValueY;
    		 // drawText returns the last digit's x, and drawDelta steps past it to place the sign
    		 // and the income.
    		 int plusMinusPos = drawText(gr, GameState.getIron(GameState.getActiveSide()), 11, y, "f_white");
    		 drawDelta(gr, plusMinusPos, y, GameState.getIronIncome(GameState.getActiveSide()), "f_white");
    		 rateDirty = false;
    		 y = orangeValueY;
      		 plusMinusPos = drawText(gr, GameState.getSteam(GameState.getActiveSide()), 66, y, "f_orange");
       		 drawDelta(gr, plusMinusPos, y, GameState.getSteamIncome(GameState.getActiveSide()), "f_orange");
       		 levelDirty = false;
       		 y = greenValueY;
     		 plusMinusPos = drawText(gr, SlotMath.countMatchingSlots(GameState.getActiveSide()), 114, y, "f_green");
  		}
 		
  		// Restores a full-screen clip for whatever draws after the panel.
  		gr.setClip(0, 0, GuiManager.screenWidth, GuiManager.screenHeight);
    }
 
    public final void reset()
    {
        // Forces the next draw to repaint the background, the counters and the context area, and
        // to reload the queue state.
        countDirty = true;
        rateDirty = true;
        levelDirty = true;
        this.needsBackground = true;
    	this.needsInfo = true;
    	this.needsBar = true;
    	this.resetQueue();    	
    }
 
    private void resetQueue()
    {
    	this.queueChanged = true;
    	this.progressChanged = true;    	
    	// refreshTrain overwrites queueChanged with its comparison result. A -1 here keeps that
    	// result true on the next call, unless the register also holds -1.
    	this.lastStats[0] = -1;
       	this.trainStart = 0;        	
       	this.trainEnd = 0;        	
       	this.trainTick = 0;
       	this.lastTrainStatus = 0;
    }
    
    private void refreshTrain()
    {	
    	int offset = 0;
    	int activeSide = GameState.getActiveSide();        	
    	
        // Side 2 reads entries 30..59 of register 5; any other side reads 0..29.
        if (activeSide == 2)
        	offset = 30;
        
        int[] stats = ((int[])GameState.getInstance().getDataStore().getRegister(5));
        boolean changed = false;
        
        int a = 0;
        for (; a < this.lastStats.length; a++)
        {
        	 int stat;
             // For example, on side 2, lastStats[4] is compared with stats[34]. Any difference
             // updates the copy and marks the queue changed.
             if((stat = stats[offset + a]) != this.lastStats[a])
             {
               	this.lastStats[a] = stat;
               	changed = true;
             }        	          	         
        }        
       
    	this.queueChanged = changed;
        // A queue change forces a full progress redraw and clears the cached timing, then stops
        // this call.
        if (this.queueChanged)
        {
        	this.progressChanged = true;
            this.trainStart = 0;
            this.trainEnd = 0;
            this.trainTick = 0;
            
        	return;
        }
 		        
   	    // For the front entry of the queue, +0 > 0 means occupied, +2 is the start, +3 the end and
   	    // +4 the status.
   	    offset = SlotMath.slotIndex(activeSide, 0);
        a = stats[offset];

     	// With an empty front entry, the progress flags are left as they are.
     	if (a > 0)
        {
         	a = stats[offset + 4];
         	int tick;
         	int start;
         	int end;
              
     		// A new status in the current entry only resets the cache on this call. Start, end and
     		// tick are compared from the next call on.
     		if (a != this.lastTrainStatus)
    		{
    			 this.lastTrainStatus = a;
    			 this.trainStart = 0;
    			 this.trainEnd = 0;
    			 this.trainTick = 0;
    			 this.progressChanged = true;
    			
                return;                        		
    		}  									
          		               		 
        	// Only status 1 is tracked for progress. Other statuses leave progressChanged as it is.
        	if (a == 1)  
           	{
        	   start = stats[offset + 2];
           	   end = stats[offset + 3];
        	}
        	else
        	{
        		return;
        	} 	     
      
            tick = GameState.getTicks();          
           
           	// The current tick counts as well, so a running entry marks progress changed whenever
           	// GameState.getTicks() moves.
           	if (start != this.trainStart ||
 				   end != this.trainEnd ||
				   	tick != this.trainTick) 
            {
            	this.trainStart = start;        
            	this.trainEnd = end;        	   
            	this.trainTick = tick;        	   
            	this.progressChanged = true;
    		}
    	}    	    	 
    }
 	 
    public final void layout()
    {
    	// Switches to the queue view and forces it to be read and drawn from scratch.
    	this.state = 3;
    	this.needsInfo = true;
        this.resetQueue();         	    	     	
    }
        
    private void drawDelta(Graphics gr, int x, int y, int value, String imagePrefix)
    {
    	// x arrives as the last digit's x, so +5 skips that 5 px cell. For example, value -7 at x
    	// 20 puts the minus at 25 and the 7 at 30.
    	x += 5;
    	Image image = null;

       	// Zero is drawn with the plus glyph.
       	if (value >= 0) 
       	{
       		image = ((ScreenManager)GameCanvas.engine).loadImage(imagePrefix + "plus");             		              		 	
       	} 
     	else 
     	{               		            
     		image = ((ScreenManager)GameCanvas.engine).loadImage(imagePrefix + "minus");            		 
       	}
       	
       	gr.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);                      		           
 
     	x += 5;
       	drawText(gr, Math.abs(value), x, y, imagePrefix);
    }
       
    // returns the x position of the last digit drawn
    public final int drawText(Graphics gr, int value, int x, int y, String imagePrefix)
    {
    	String digits = Integer.toString(value);
    	int digitX = 0;      	
    	
        for (int i = 0; i < digits.length(); ++i)
        {
        	int digitValue = digits.charAt(i) - '0';    	
        	// Uses a 5 px pitch: each glyph is 4 px wide plus a 1 px gap. For example, 305 at x 11
        	// draws at 11, 16 and 21, and returns 21.
        	digitX = i * 5 + x;
       	 	Image image = ((ScreenManager)GameCanvas.engine).loadImage(imagePrefix + digitValue);             		              		 	
 	   		gr.drawImage(image, digitX, y, Graphics.TOP | Graphics.LEFT); 			        	    	
        }  
        
        return digitX;
    }
    
    private static void drawUnitList(Graphics gr, Vector vec)
    {
    	if (vec != null)
    	{
        	int count = vec.size();

			// The cap applies to the first six entries, not six active ones. Inactive entries
			// among them are skipped, which leaves fewer icons.
			if (count >= 6)
				count = 6;
					
        	int slot = -1;
    
        	for (int i = 0; i < count; i++)
        	{
        		Actor actor = (Actor)vec.elementAt(i);
        		if (!actor.active)
        			continue;
        		
        		// Only active actors take a slot, so icons pack left at x = 10 + slot * 19.
        		slot++;	
        		
             	int offsetX = 10;
             	Image icon;
                if ((icon = actor.getIcon()) != null)
                {
                   	gr.drawImage(icon, offsetX + slot * 19, unitIconY, Graphics.TOP | Graphics.LEFT);
                       	            
                    // A max value of 0 or less is treated as 0% health.
                    final int healthPercent = actor.getMaxValue() > 0 ? actor.getCurrentValue() * 100 / actor.getMaxValue() : 0;
                    
                    
                    int idx;
                    if ((idx = healthPercent / 25) > healthBarColors.length - 1)
                    	idx = healthBarColors.length - 1;
                    
                    gr.setColor(healthBarColors[idx]);                                   

                    int barWidth;
                	// The bar is 16 px at full health, with a minimum of 1 px. For example, 60%
                	// gives (60 << 4) / 100 = 9 px in colour index 2.
                	if ((barWidth = (healthPercent << 4) / 100) < 1)
                    	barWidth = 1;   
                	
                	gr.fillRect(offsetX + slot * 19, unitBarY, barWidth, 2);                	
                }                           		
        	}                    
       	}    
    }
    
    private void drawQueue(Graphics gr)
    {
    	int[] queue = ((int[])GameState.getInstance().getDataStore().getRegister(5));        	

        int activeSide = GameState.getActiveSide();
    	int compCount = GameState.countOccupied(GameState.getActiveSide());
    	// The front entry is treated as in production only when it is occupied and its status (+4)
    	// is 1. +1 holds the build type used for icons and the bar label.
    	int slot = SlotMath.slotIndex(activeSide, 0);
    	boolean haveCurrentSlot = false;
    	// the queue row starts one entry later when nothing is in production
    	int queueOffset = 1;
    	int trainParam = 0;
                 
    	if (queue[slot] > 0)
    	{
    		trainParam = queue[slot+1];
      		
      		if (queue[slot + 4] == 1)
      		{
                haveCurrentSlot = true;                        		  
                queueOffset = 0;  
            } 

    	}   
		
		if (haveCurrentSlot)
		{
			Image image = loadQueueIcon(trainParam);

            // The large icon is redrawn only on a queue change or a full repaint. Progress-only
            // updates leave it in place.
            if (image != null && (this.queueChanged || needsInfo))
		   		   gr.drawImage(image, 7, queueIconY, Graphics.TOP | Graphics.LEFT);
		   				    					
			if (this.progressChanged || this.queueChanged || this.needsInfo)
		    {		        	    	
            	
            	// The bar uses the same clamping as the timers: duration is at least 1 and elapsed
            	// is kept within 0..duration.
            	int duration = queue[slot + 3] - queue[slot + 2];
            	
            	if (duration <= 0) 
            		duration = 1;
                           
                int elapsed = GameState.getTicks() - queue[slot + 2];
                if (elapsed < 0) 
                	elapsed = 0;
	             
                else if (elapsed > duration) 
                	elapsed = duration;
                
	            upgradePercent = elapsed * 100 / duration; 
	        	gr.setColor(0x555555);                    	
	            gr.fillRect(78, trainBarY, 41,4);   
	                        
        		String pattern = "t_training";     
        		int barColor = 0x66EE77;
        		// Build types 5 to 7 show an upgrading label with a blue bar, 8 shows charging in
        		// orange, and any other type shows training in green.
        		switch(trainParam)
    			{
    			case 5: case 6: case 7:
    		   		barColor = 0x5599FF;
    				pattern = "t_upgrading";       
    				
    				break;
    			case 8:
    		   		barColor = 0xFFAA66;
    				pattern = "t_charging";    					
    		   		
    				break;
    			}

        		gr.drawImage(((ScreenManager)GameCanvas.engine).loadImage(pattern), 27, trainTextY, Graphics.TOP | Graphics.LEFT);	 		   

	           	gr.setColor(barColor);

	            int percent = 0;
	            if (duration > 0) 
		        {
	            	percent = elapsed * 100 / duration ;
	        	} 
	            // For example, 30 of 120 ticks elapsed gives 25% and a bar of 10 of 41 px.
	            int barWidth = percent * 41 / 100;
		       
			    gr.fillRect(78, trainBarY, barWidth, 4);		        	    		        	    		    	
		    }
		} 
		else if (queueChanged || needsInfo)
		{		    						
     		// With nothing in production, the large slot shows an empty cell numbered 1, and the
     		// label and bar area are blacked out.
     		gr.drawImage(((ScreenManager)GameCanvas.engine).loadImage("emptyq"), 7, queueIconY, Graphics.TOP | Graphics.LEFT);
     		gr.drawImage(((ScreenManager)GameCanvas.engine).loadImage("f_white1"), 13, queueIconY + 5, Graphics.TOP | Graphics.LEFT);
    		gr.setColor(0x000000);        			  
            gr.fillRect(78, trainBarY, 41,4);  
            gr.fillRect(27, trainTextY, 47,5);     		     
		} 

    	if ((queueChanged || needsInfo))
       	{
            // Five cells sit at x 29, 47, 65, 83 and 101. With production running, cell 1 shows
            // entry 1, since entry 0 is in the large slot; otherwise cell 1 shows entry 0.
            for (int pos = 1; pos < 6; pos++)
		    {
                     int imgX = 29 + (pos - 1) * 18;
                     int queueIndex = pos - queueOffset;
                     Image icon = null;		                                                
	         				                                    
	            if (queueIndex < compCount) 
	            {
                  	icon = loadQueueIcon(queue[SlotMath.slotIndex(activeSide, queueIndex) + 1]);
                    if (icon != null) 
                    	gr.drawImage(icon, imgX, queueRowY, Graphics.TOP | Graphics.LEFT);
	            } 
                else 
	            {             		 
	            	gr.drawImage(((ScreenManager)GameCanvas.engine).loadImage("emptyq"), imgX, queueRowY, Graphics.TOP | Graphics.LEFT);
	            	// Empty cells are numbered pos + 1, so they read 2 to 6 from left to right.
	            	gr.drawImage(((ScreenManager)GameCanvas.engine).loadImage("f_white" + (pos + 1)), imgX + 6, queueRowY + 5, Graphics.TOP | Graphics.LEFT);	
	            } 
		    }
       	}	     	
    	 
       	// Both flags are cleared only here, after a draw in the queue view.
       	this.queueChanged = false;
       	this.progressChanged = false;
     	
    }
    
    private static Image loadQueueIcon(int buildType)
    {
 	   // Queue and upgrade icons share the CommandCenter.cmdPrefix key followed by the build type
 	   // number.
 	   return ((ScreenManager)GameCanvas.engine).loadImage(CommandCenter.cmdPrefix + buildType);
    }
 		    												      					  					   							             		  
	/**
	 * Evicts the background pieces, strips, cut glyphs and labels that loadStep, loadIcons and
	 * draw load.
	 */
	public final void unload()
    {		  
		((ScreenManager)GameCanvas.engine).evictImage("btm_R2");
		((ScreenManager)GameCanvas.engine).evictImage("btm_L");
		((ScreenManager)GameCanvas.engine).evictImage("btm_R");
		((ScreenManager)GameCanvas.engine).evictImage("btm_C");
		((ScreenManager)GameCanvas.engine).evictImage("ctrlgrp_num"); 
		((ScreenManager)GameCanvas.engine).evictImage("pop");
		((ScreenManager)GameCanvas.engine).evictImage("steam");
		((ScreenManager)GameCanvas.engine).evictImage("iron");		 	
       		
       	for (int i = 0; i < 10; i++)
       		((ScreenManager)GameCanvas.engine).evictImage("mm" + i);
       		
       	((ScreenManager)GameCanvas.engine).evictImage("icon_dmg");
       	((ScreenManager)GameCanvas.engine).evictImage("icon_shield");
       	((ScreenManager)GameCanvas.engine).evictImage("f_green");
       	((ScreenManager)GameCanvas.engine).evictImage("f_orange");
       	((ScreenManager)GameCanvas.engine).evictImage("f_white");
       	((ScreenManager)GameCanvas.engine).evictImage("emptyq");       	
       	((ScreenManager)GameCanvas.engine).evictImage("t_charging");
       	((ScreenManager)GameCanvas.engine).evictImage("t_training");
       	((ScreenManager)GameCanvas.engine).evictImage("t_upgrading");      
       	
       	// Removes the per-digit glyphs that loadIcons stored, together with their plus, minus and
       	// slash keys.
       	for (int i = 0; i < 10; i++)
       		((ScreenManager)GameCanvas.engine).evictImage("f_green" + i);  
       	
       	((ScreenManager)GameCanvas.engine).evictImage("f_greenplus");
       	((ScreenManager)GameCanvas.engine).evictImage("f_greenminus");
       	((ScreenManager)GameCanvas.engine).evictImage("f_greenslash"); 
       	
       	for (int i = 0; i < 10; i++)
       		((ScreenManager)GameCanvas.engine).evictImage("f_orange" + i);  
       	
       	((ScreenManager)GameCanvas.engine).evictImage("f_orangeplus");
       	((ScreenManager)GameCanvas.engine).evictImage("f_orangeminus"); 	
    
       	for (int i = 0; i < 10; i++)
       		((ScreenManager)GameCanvas.engine).evictImage("f_white" + i);  
       	
       	((ScreenManager)GameCanvas.engine).evictImage("f_whiteplus");
       	((ScreenManager)GameCanvas.engine).evictImage("f_whiteminus");             	       
       	

       	((ScreenManager)GameCanvas.engine).evictImage("f_att");            	
       	((ScreenManager)GameCanvas.engine).evictImage("f_def");            	
       	((ScreenManager)GameCanvas.engine).evictImage("f_iron");            	
       	((ScreenManager)GameCanvas.engine).evictImage("f_steam");            	
       	((ScreenManager)GameCanvas.engine).evictImage("f_lvl");            	
       	((ScreenManager)GameCanvas.engine).evictImage("dia_arrow");
       	
       	((ScreenManager)GameCanvas.engine).evictImage("btm_timer");
		((ScreenManager)GameCanvas.engine).evictImage("btm_BC");  
		
		((ScreenManager)GameCanvas.engine).evictImage("btm_L");
		((ScreenManager)GameCanvas.engine).evictImage("btm_R");
		((ScreenManager)GameCanvas.engine).evictImage("btm_C");
	}	 	
}
