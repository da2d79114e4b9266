/*
 * Runs the command bar: loadAssets prepares shared images over repeated calls, each instance
 * slides between hiddenY and openY as updateTiming advances its state, isActive turns key presses
 * into slot selections, and draw paints the bar, icons, labels and an optional cost readout.
 * Images, bar geometry and the cost readout live in static fields shared by all instances, so
 * loadAssets must have passed stage 10 before any bar is opened or drawn. A selection either hands
 * the GUI to the matching child panel or is published to listeners as an Anchor, and anchors from
 * a child come back up through onAnchorChanged. showCost fills the readout that draw shows while
 * the bar is expanded.
 */
package app.hud;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import actor.GameState;
import actor.MapData;
import actor.MapView;
import actor.UnitData;
import ai.TurnController;
import app.game.GameController;
import app.game.ScreenManager;
import core.GameCanvas;

/**
 * Command bar that slides up from the bottom of the screen. The inherited y field holds its
 * current top y and x holds its left x. state is 0 hidden, 1 opening, 2 open, 3 closing.
 */
public final class CommandCenter extends Widget {

    /**
     * Last chosen slot, 1 to 10, or -2 when a key selects nothing; isActive derives the child
     * index as selectedSlot - 1.
     */
    private int selectedSlot = 1;

    /**
     * Prefix of the current faction's cut command icons; stage 0 of loadAssets sets it, with
     * factions 2 and 3 getting their own and any other faction the 1 prefix, and FloatingIcon
     * builds icon names from it.
     */
    public static String cmdPrefix = "cmd1_";

    /**
     * Icon name prefix of each slot of the main command bar.
     */
    public static String[] cmdKeys;

    public static final Widget[] subPanels = new Widget[10];
    String[] iconNames;
    private static Image cmdBar;
    private static Image cmdTopRim;
    private static int barHeight;
    private static int barWidth;
    private static int topRimHeight;
    /**
     * Top y of the hidden bar, fixed at class load from the screen height; openY is one bar height
     * above it and is only set at load stage 10.
     */
    private static int hiddenY = GuiManager.screenHeight - 48;
    private static int openY;
    private int state = 0;
    private Image[] iconImages;
    /**
     * Count of loadAssets calls; only stages 0, 10 and 20 do work.
     */
    private static int loadStage = 0;
    /**
     * updateTiming rebuilds the slots only when the capabilities differ from this cached mask. If the
     * cap already equals this starting value, no rebuild happens until the cap changes.
     */
    private int lockMask = 0xF1;
    private static Image costIcon = null;
    private static Image costValueIcon = null;
    private static Image costTrailIcon = null;
    private static boolean costVisible = false;
    /**
     * Set here only to -2 after loading or clearing and to -1 by the expand key.
     */
    public static int activeCommand = -2;
    private static int costAmount;
    private static int costX;
    private static long costStartTime = 0L;
    public static boolean expanded = false;
    
    /**
     * Restarts the staged load so the next loadAssets call runs stage 0 again and picks up the
     * current faction's icons.
     */
    public static void resetLoadStage(){
    	loadStage = 0;
    }

    /**
     * Does one stage per call and returns true only at stage 20, which skips the increment, so
     * later calls repeat stage 20 and return true again. Stages 1 to 9 and 11 to 19 only advance
     * the counter, so a full load from 0 takes 21 calls.
     */
    public static boolean loadAssets() {
        switch (loadStage) {
            case 0:
                /**
                 * Loads command icons for the current team and cuts the strip
                 * into 16x16 images, one per slot.
                 */
                String imgKey = "cmd";
                switch (GameState.getFaction(GameState.getActiveSide())) {
                    case 2:
                        imgKey += "2_";
                        break;
                    case 3:
                        imgKey += "3_";
                        break;
                    default:
                        imgKey += "1_";
                }
                cmdPrefix = imgKey;
                Image cmdStrip;
                if ((cmdStrip = ((ScreenManager) GameCanvas.engine)
                        .loadImage(imgKey)) != null) {
                    Image sub;
                    Graphics g;
                    int imageWidth = cmdStrip.getWidth();
                    int numImages = imageWidth / 16;
                    // Frame i is drawn shifted left by (i-1)*16 so only that frame lands in the
                    // 16x16 image; a 64 px strip gives keys prefix+1 to prefix+4, and the strip
                    // itself is evicted once cut.
                    for (int i = 1; i <= numImages; i++) {
                        sub = Image.createImage(16, 16);
                        g = sub.getGraphics();
                        g.drawImage(cmdStrip, -((i - 1) << 4), 0, Graphics.TOP | Graphics.LEFT);
                        ((ScreenManager) GameCanvas.engine).images
                                .put(imgKey + i, sub);
                    }

                }
                ((ScreenManager) GameCanvas.engine).evictImage(imgKey);
                // All ten main-bar slots share the prefix; refreshIcons appends the slot value, so
                // the icon shown comes from the slot number rather than the position.
                cmdKeys = new String[]{cmdPrefix, cmdPrefix, cmdPrefix,
                            cmdPrefix, cmdPrefix, cmdPrefix, cmdPrefix,
                            cmdPrefix, cmdPrefix, cmdPrefix};
                activeCommand = -2;
                break;

            case 10:
                // cmdbar
                ((ScreenManager) GameCanvas.engine).reloadImage("cmdbar");
                ((ScreenManager) GameCanvas.engine).reloadImage("cmd_toprim");
                ((ScreenManager) GameCanvas.engine).reloadImage("barnum");

                cmdBar = ((ScreenManager) GameCanvas.engine).loadImage("cmdbar");
                cmdTopRim = ((ScreenManager) GameCanvas.engine).loadImage("cmd_toprim");

                topRimHeight = cmdTopRim.getHeight();
                // Bar height includes the rim, so openY = hiddenY - barHeight puts the whole bar,
                // rim included, above the hidden line when open.
                barHeight = cmdBar.getHeight() + topRimHeight;
                barWidth = cmdBar.getWidth();
                openY = hiddenY - barHeight;
                break;

            // Reloads the bid images that showCost later loads by name for the current faction.
            case 20:
                // Load bid assets.
                int team = GameState.getFaction(GameState.getActiveSide());
                ((ScreenManager) GameCanvas.engine).reloadImage("bid" + team + "_1");
                ((ScreenManager) GameCanvas.engine).reloadImage("bid" + team + "_2");
                ((ScreenManager) GameCanvas.engine).reloadImage("bid" + team + "_3");
                ((ScreenManager) GameCanvas.engine).reloadImage("bid" + team + "_4");

                ((ScreenManager) GameCanvas.engine).reloadImage("bid5");
                ((ScreenManager) GameCanvas.engine).reloadImage("bid6");
                ((ScreenManager) GameCanvas.engine).reloadImage("bid7");
                ((ScreenManager) GameCanvas.engine).reloadImage("bid8");

                ((ScreenManager) GameCanvas.engine).reloadImage("btype1");
                ((ScreenManager) GameCanvas.engine).reloadImage("btype2");
                ((ScreenManager) GameCanvas.engine).reloadImage("btype4");

                ((ScreenManager) GameCanvas.engine).reloadImage("cmd_iron");
                ((ScreenManager) GameCanvas.engine).reloadImage("cmd_steam");

                return true;

            default:
                break;
        }

        loadStage++;
        return false;
    }

    /**
     * Starts hidden at hiddenY in state 0; slots and iconNames must have equal lengths, otherwise
     * refreshIcons leaves iconImages null.
     */
    public CommandCenter(int[] slots, String[] iconNames, Widget[] subPanels) {
        this.y = hiddenY;
        this.x = 0;
        this.slots = slots;
        this.iconNames = iconNames;
        refreshIcons();

        // The subPanels parameter, not the static field of the same name, becomes the children
        // that isActive opens.
        this.children = subPanels;


    }

    /**
     * Pairs each icon with an image.
     */
    public final void refreshIcons() {
        // Strips loaded only for cutting are gathered here and evicted at the end, so a strip that
        // was already cached stays cached.
        Vector reloaded = new Vector();
        if (slots != null && iconNames != null
                && slots.length == iconNames.length) {
            iconImages = new Image[slots.length];
            for (int i = 0; i < slots.length; i++) {
                boolean reload;
                // Slots of 0 or less keep a null image and draw skips them.
                if (slots[i] <= 0) {
                        continue;
                }

                reload = true;
                Image img;
                // A cutout cached under name plus slot, such as cmd1_4, is reused; otherwise frame
                // slots[i] is cut from the strip named iconNames[i].
                if ((img = ((ScreenManager) GameCanvas.engine)
                        .loadImage(this.iconNames[i]+ this.slots[i])) != null) {
                    iconImages[i] = img;
                    reload = false;
                }
                if (reload) {
                    img = ((ScreenManager) GameCanvas.engine).loadImage(this.iconNames[i]);
                    if (img == null) {
                        ((ScreenManager) GameCanvas.engine).reloadImage(this.iconNames[i]);
                        img = ((ScreenManager) GameCanvas.engine).loadImage(this.iconNames[i]);
                        if (img != null) {
                            reloaded.addElement(iconNames[i]);
                        }
                    }
                    if (img != null) {
                        Image cutout = Image.createImage(16, 16);
                        Graphics g = cutout.getGraphics();
                        // Shift binds looser than minus, so the offset is -((slot-1)*16): slot 4
                        // draws the strip 48 px to the left.
                        g.drawImage(img, -(slots[i] - 1 << 4), 0, Graphics.TOP | Graphics.LEFT);
                        ((ScreenManager) GameCanvas.engine).images.put(iconNames[i] + slots[i], cutout);
                        this.iconImages[i] = cutout;
                    }
                }

            }
        }
        for (int i = 0; i < reloaded.size(); i++) {
            String imgKey = (String) reloaded.elementAt(i);
            ((ScreenManager) GameCanvas.engine).evictImage(imgKey);
        }
        reloaded.removeAllElements();
    }

    @Override
    public final void updateTiming() {
        super.updateTiming();
        // openY is above hiddenY, so distance is negative: the full bar height per 250 ms scaled
        // by deltaMs, e.g. barHeight 30 and deltaMs 50 give -30*1000/250*50/1000 = -6 px.
        int distance = openY - hiddenY;
        distance *= 1000;
        distance /= 250;
        distance *= (int) deltaMs;
        distance /= 1000;
        switch (state) {
            case 0:
                // bar is hidden
                costVisible = false;
                break;
            case 1:
                // bar is sliding up
                y += distance;
                if (y < openY) {
                    y = openY;
                    state = 2;
                }
                break;
            case 3:
                // bar is sliding down
                y -= distance;
                if (y > hiddenY) {
                    y = hiddenY;
                    state = 0;
                }
                // Each closing tick redraws the map cells under the open bar area, one row above
                // it included, in 16 px cells offset by the view, so the strip the bar leaves is
                // repainted.
                MapView.getInstance().invalidate((super.x + MapView.viewX) >> 4, ((openY + MapView.viewY) >> 4) - 1, (((super.x + barWidth) + MapView.viewX) >> 4), (((openY + barHeight) + MapView.viewY) >> 4));
                break;
            default:
                break;
        }

        // Only the main bar, whose iconNames is the cmdKeys array itself, follows the capabilities.
        if (iconNames == cmdKeys) {
            
            if (lockMask != GameState.getCapabilities(GameState.getActiveSide())) {
            	
                lockMask = GameState.getCapabilities(GameState.getActiveSide());
                System.out.println("commandCenterLockCache"
                        + Integer.toBinaryString(lockMask));
                // A changed capability mask rewrites the eight lockable slots and recuts their
                // icons.
                applyLockMask(slots, lockMask);
                refreshIcons();
            }
        }
    }

    public static void clearCostCache() {
        costVisible = false;
        costIcon = null;
        costValueIcon = null;
        costAmount = 0;
    }

    /**
     * Drops the icons and the cost preview of the current commands before setCommands puts in new
     * ones.
     */
    public final void clearCommands() {
        iconImages = null;
        clearCostCache();
        activeCommand = -2;
    }

    /**
     * Sets slot k (0 to 7) to k+1 when bit k is set, else to a fixed locked icon number; e.g. 0xF1
     * has bits 0, 4, 5, 6 and 7 set, giving 1, 11, 12, 13, 5, 6, 7, 8. Arrays longer than 10 are
     * left alone, the array must hold at least 8 entries, and slots 8 and 9 are untouched.
     */
    public static void applyLockMask(int[] slots, int lockMask) {
        if (slots == null || slots.length > 10) {
            return;
        }
        boolean unlocked = (lockMask & 1) == 1;
        slots[0] = unlocked ? 1 : 19;
        unlocked = (lockMask & 2) == 2;
        slots[1] = unlocked ? 2 : 11;
        unlocked = (lockMask & 4) == 4;
        slots[2] = unlocked ? 3 : 12;
        unlocked = (lockMask & 8) == 8;
        slots[3] = unlocked ? 4 : 13;
        unlocked = (lockMask & 16) == 16;
        slots[4] = unlocked ? 5 : 14;
        unlocked = (lockMask & 32) == 32;
        slots[5] = unlocked ? 6 : 17;
        unlocked = (lockMask & 64) == 64;
        slots[6] = unlocked ? 7 : 18;
        unlocked = (lockMask & 128) == 128;
        slots[7] = unlocked ? 8 : 15;
    }

    /**
     * Mask bit 1 gates the key-down checks and bit 2 the release check. While hidden or closing
     * the method returns true without selecting anything unless one of two keys is down.
     */
    @Override
    public final boolean isActive(int mask) {
        boolean active = true;
        boolean processed = false;

        switch (this.state) {
            case 0:
            case 3:
                if ((mask & 1) == 1 && GameCanvas.isKeyDown(134217728)) {
                    active = false;
                } else if ((mask & 1) == 1 && GameCanvas.isKeyDown(268435456)) {
                    active = false;
                }

                break;
            case 1:
            case 2:
                // Each slot key sets selectedSlot 1 to 10; only the first key down in this chain
                // counts.
                if ((mask & 1) == 1 && GameCanvas.isKeyDown(1024)) {
                    processed = true;
                    selectedSlot = 1;
                } else if ((mask & 1) == 1 && GameCanvas.isKeyDown(2048)) {
                    processed = true;
                    selectedSlot = 2;
                } else if ((mask & 1) == 1 && GameCanvas.isKeyDown(4096)) {
                    processed = true;
                    selectedSlot = 3;
                   
                } else if ((mask & 1) == 1 && GameCanvas.isKeyDown(8192)) {
                    processed = true;
                    selectedSlot = 4;
                } else if ((mask & 1) == 1 && GameCanvas.isKeyDown(16384)) {
                    processed = true;
                    selectedSlot = 5;
                } else if ((mask & 1) == 1 && GameCanvas.isKeyDown(32768)) {
                    processed = true;
                    selectedSlot = 6;
                } else if ((mask & 1) == 1 && GameCanvas.isKeyDown(65536)) {
                    processed = true;
                    selectedSlot = 7;
                } else if ((mask & 1) == 1 && GameCanvas.isKeyDown(131072)) {
                    processed = true;
                    selectedSlot = 8;
                } else if ((mask & 1) == 1 && GameCanvas.isKeyDown(262144)) {
                    processed = true;
                    selectedSlot = 9;
                } else if ((mask & 1) == 1 && GameCanvas.isKeyDown(512)) {
                    processed = true;
                    selectedSlot = 10;
                } else if ((mask & 1) == 1 && GameCanvas.isKeyDown(134217728)) {
                    processed = true;
                    dispose();
                } else if ((mask & 1) == 1 && GameCanvas.isKeyDown(524288)) {
                	processed = true;
                	// This key toggles the rim and cost readout, clears the selection to -2 and
                	// redraws the cells under the bar.
                	activeCommand = -1;
                	selectedSlot = -2;
                	expanded = !expanded;
                    MapView.getInstance().invalidate((super.x + MapView.viewX) >> 4, ((openY + MapView.viewY) >> 4) - 1, (((super.x + barWidth) + MapView.viewX) >> 4), (((openY + barHeight) + MapView.viewY) >> 4));
                    System.out.println("POUND Pressed.");
                	
                } else {
                    // Checked only when no key above is down; releasing this key clears the
                    // selection to -2 and still counts as handled input.
                    if ((mask & 2) == 2 && GameCanvas.wasKeyReleased(262144)) {
                        processed = true;
                        selectedSlot = -2;
                    }
                }

                // An open bar with no handled key reports false.
                if (!processed) {
                    active = false;
                }
                break;
        }
        if (!active) {
            return false;
        }
        // A selection with no child panel, including -2, is published as an Anchor carrying the
        // slot and the input mask. The close key selects nothing: the bar is closing by then.
        if (processed && children != null && isOpen()) {
            // Slot 3 maps to children[2]; an empty, null or out-of-range entry falls to the Anchor
            // branch.
            int idx = selectedSlot - 1;
            if (idx < 0 || idx >= children.length || children[idx] == null) {
                anchor = new Anchor();
                anchor.originX = selectedSlot;
                anchor.originY = mask;
                notifyListeners();
            }
            else {
	            // Listening to the child lets onAnchorChanged pass the child's anchor on; the GUI
	            // is then emptied so the child is the only and active component before init starts
	            // it.
	            children[idx].addListener(this);
	            GuiManager.getInstance().clearComponents();
	            GuiManager.getInstance().addComponent(children[idx]);
	            GuiManager.getInstance().setActiveComponent(children[idx]);
	            GuiManager.getInstance().activeComponent.init();
            }
        }
        return true;

    }

    @Override
    public final void draw(Graphics g) {
        // Clipping to the open rectangle hides the part of the bar still below hiddenY while it
        // slides.
        g.setClip(x, openY, barWidth, barHeight);
        g.drawImage(cmdBar, x, y + topRimHeight, Graphics.TOP | Graphics.LEFT);
        int cmdItemY = y + 2 + topRimHeight;
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] > 0) {
                // Icons sit 17 px apart from x+3, e.g. slot index 2 at x+37, and 2 px below the
                // rim.
                int cmdItemX = x + 3 + (i * 17);
                g.drawImage(iconImages[i], cmdItemX, cmdItemY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // The rim and cost readout show only while expanded, which the toggle key in isActive
        // flips.
        if (expanded) {
	        g.drawImage(cmdTopRim, x + 1, y, Graphics.TOP | Graphics.LEFT);
	
	        // Cost readout of the pending bid
	        if (costVisible && costIcon != null) {
	            int curX = costX;
	            int curY = y + 6;
	            g.drawImage(costIcon, curX, curY, Graphics.TOP | Graphics.LEFT);
	            if (costValueIcon != null) {
	                // Items run left to right with 5 px gaps; drawText returns the x after the
	                // number, and the trail icon sits 2 px higher; it appears only with a value
	                // icon.
	                curX += costIcon.getWidth() + 5;
	                g.drawImage(costValueIcon, curX, curY, Graphics.TOP | Graphics.LEFT);
	                curX += costValueIcon.getWidth() + 5;
	                curX = GuiManager.getInstance().hud.drawText(g, costAmount, curX, curY, "f_white");
	                curX += 5;
	                g.drawImage(costTrailIcon, curX, curY - 2, Graphics.TOP | Graphics.LEFT);
	            }
	        }
        }
        g.setClip(x, openY, barWidth, barHeight);
        // Ten labels are bottom-aligned to the bar's bottom at x + 17*i + 14; the tenth uses mm0,
        // the others mm1 to mm9.
        for (int i = 0; i < 10; i++) {

            if (i == 9) {
                g.drawImage(((ScreenManager) GameCanvas.engine)
                        .loadImage("mm0"), x + (i * 17) + 14, y + barHeight, Graphics.BOTTOM | Graphics.LEFT);
            } else {
                g.drawImage(((ScreenManager) GameCanvas.engine)
                        .loadImage("mm" + (i + 1)), x + (i * 17) + 14, y + barHeight, Graphics.BOTTOM | Graphics.LEFT);
            }

        }
        // Restoring the full-screen clip keeps later drawing from being cut to the bar.
        g.setClip(0, 0, GuiManager.screenWidth, GuiManager.screenHeight);
    }

    /**
     * Takes a child panel's anchor as its own and passes it to this bar's listeners.
     */
    @Override
    public final void onAnchorChanged(Anchor anchor) {
        this.anchor = anchor;
        notifyListeners();
    }

    /**
     * Opens the bar from hidden or closing; an opening or open bar is left as is.
     */
    @Override
    public final void init() {
        switch (state) {
            case 0:
            case 3:
                state = 1;
                break;
        }
    }

    /**
     * Clears the active component and all listeners first, starts closing from opening or open,
     * then redraws the cells under the bar and lets GameController route the selection.
     */
    @Override
    public final void dispose() {
        GuiManager.log(4, "setting active component to null and clearing GUI Event Listeners");
        GuiManager.getInstance().setActiveComponent(null);
        clearListeners();
        switch (state) {
            case 0:
                state = 0;
                break;
            case 2:

            case 1:
                state = 3;
                break;
        }
        MapView.getInstance().invalidate((super.x + MapView.viewX) >> 4, ((openY + MapView.viewY) >> 4) - 1, (((super.x + barWidth) + MapView.viewX) >> 4), (((openY + barHeight) + MapView.viewY) >> 4));
        GameController.routeSelection();

    }

    /**
     * Drops this bar's images, the shared cmdKeys and bar image, and evicts the cut icons prefix+2
     * to prefix+16 from the cache.
     */
    @Override
    public final void unload() {
        iconNames = null;
        cmdBar = null;
        if (this.iconImages != null) {
            for (int i = 0; i < iconImages.length; i++) {
                this.iconImages[i] = null;
            }
        }
        iconImages = null;
        cmdKeys = null;
        for (int i = 1; i < 16; i++) {
            ((ScreenManager) GameCanvas.engine).evictImage(cmdPrefix + (i + 1));
        }
    }

    /**
     * Opening counts as open, so keys and selections work during the slide up.
     */
    public final boolean isOpen() {
        return state == 1 || state == 2;
    }

    /**
     * Picks the icons and amount for a command type and index, then centres the readout. For types
     * 2 and 3, costAmount keeps its previous value when no branch sets it: base level 4 or above,
     * or an index other than 6 or 7.
     */
    public static void showCost(byte cmdType, byte indexClicked) {
        costStartTime = System.currentTimeMillis();
        costVisible = true;
        String bidIcon = null;
        String costIconName = null;
        int team = GameState.getFaction(GameState.getActiveSide());
        switch (cmdType) {
            case 1:
                bidIcon = "btype1";
                costIconName = "bid" + team + "_" + indexClicked;
                costTrailIcon = ((ScreenManager) GameCanvas.engine).loadImage("cmd_iron");
                // Reads cell 6 of the unit row that the faction table gives for index-1, e.g.
                // index 2 reads table entry 1.
                int index = UnitData.getTableValue(team, indexClicked - 1);
                costAmount = UnitData.readUnitCell(index, 6);
                break;
            case 2:
                // Reads cell 10 of the row the faction table gives for the side's current base
                // level.
                int upgradeLevel = TurnController.getBaseLevel(GameState.getActiveSide());
                if (upgradeLevel < 4) {
                    costAmount = UnitData.readUnitCell(UnitData.getTableValue(GameState.getFaction(GameState.getActiveSide()), upgradeLevel), 10);
                }

                bidIcon = "btype2";
                costIconName = "bid" + indexClicked;
                costTrailIcon = ((ScreenManager) GameCanvas.engine).loadImage("cmd_iron");
                break;
            case 3:
                if (indexClicked == 7) {
                    MapData config = GameState.getInstance().getConfig();
                    costAmount = config.levels[14];
                } else if (indexClicked == 6) {
                    MapData config = GameState.getInstance().getConfig();
                    costAmount = config.levels[17];
                }

                bidIcon = "btype2";
                costIconName = "bid" + indexClicked;
                costTrailIcon = ((ScreenManager) GameCanvas.engine).loadImage("cmd_iron");
                break;
            case 4:
                bidIcon = "btype4";
                costIconName = "bid" + indexClicked;
                costAmount = GameState.getSuperweaponPrice(GameState.getActiveSide());
                costTrailIcon = ((ScreenManager) GameCanvas.engine).loadImage("cmd_steam");
                break;

            default:
                break;
        }
		
		System.out.println("cost: " + costAmount);
        costIcon = ((ScreenManager) GameCanvas.engine).loadImage(bidIcon);
        costValueIcon = ((ScreenManager) GameCanvas.engine).loadImage(costIconName);
        
        int len = String.valueOf(costAmount).length();
        // 3 for 100s, 2 for 10s, 1 for 1s.
        len = len << 2;
        // With both icons the width is their sum plus 15 for three 5 px gaps, the digit width and
        // 10 more; e.g. icons of 12 and 16 px with cost 150 give 12+16+15+12+10 = 65.
        int totalContentLength = 0;
        if (costIcon != null && costValueIcon != null) {
            totalContentLength = costIcon.getWidth() + costValueIcon.getWidth() + 15 + len + 10;
        } else if (costIcon != null) {
            totalContentLength = costIcon.getWidth();
        }
        // Centring example: screenWidth 176 and width 65 give 88 - 32 = 56.
        costX = (GuiManager.screenWidth >> 1) - (totalContentLength >> 1);
    }
}
