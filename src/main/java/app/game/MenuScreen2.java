/*
 * Runs the offline menu screens as a state machine keyed by a state byte: handleKeys reacts to key
 * flags, handleEvent to enter, update and exit events, and each case names its state with setName
 * and moves on with notifyHandler. Selections, contentPage, gameMode, the chosen campaign and
 * mission, and the skirmish loading phase live in fields that both handlers share, so a value set
 * by one state's key handler is read when the next state is entered or updated. Tutorial, skirmish
 * and campaign starts each read a map resource and call loadPendingGame before starting
 * MoveController and writing the two sides into the GameState data store. Tutorial and campaign
 * starts also read a script at that point; skirmish sets no script. Options and campaign progress
 * are kept as single records in the RMS stores "options" and "campaign", and the config and
 * campaign index text files are parsed line by line into static tables, SplashItem and
 * MissionEntry objects.
 */
package app.game;

import ai.MoveController;

import actor.GameState;
import actor.TileAccess;

import app.hud.CommandCenter;
import app.hud.GuiManager;

import core.GameCanvas;
import core.KeyMatcher;
import core.MIDlet;
import core.StateListener;
import core.TextRenderer;

import vm.registers.RegisterFile;
import vm.registers.error.RegisterException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Shared menu logic. handleKeys handles keys, and handleEvent handles the enter, update and
 * exit events of each menu state, with each state number matching the name passed to setName.
 * Subclasses draw through paintItem. Most selection lists are int[2] pairs holding the first
 * visible item and the cursor row.
 */
public abstract class MenuScreen2 implements StateListener, KeyMatcher {
    /**
     * Row labels of the offline menu (state 27), parallel to offlineTargets; the constructor fills
     * all five entries.
     */
    protected String[] menuLabels;
    /**
     * State numbers sent to notifyHandler when a row of the offline menu is confirmed, indexed by
     * the absolute row (first visible item plus cursor row).
     */
    private int[] offlineTargets;
    private static int idleCount = 0;
    /**
     * Value copied into campaignType when the config's campaign section holds the line "campaign".
     */
    public static int campaignOn = 1;
    /**
     * Chooses the campaign flavour: 0 reads /res/tutorial/ files, makes state 50 jump straight to
     * the first campaign's missions and forces easy files; any other value reads /res/campaign/.
     * It starts at 1 and loadConfig may change it.
     */
    public static int campaignType = 1;
    /**
     * Highest campaign index the player has reached, read by loadCampaignProgress and raised only
     * through saveCampaignProgress; it drives the unlocked flags built in loadCampaignList.
     */
    public static int campaignProgress = 0;
    /**
     * Highest mission index reached inside the campaign at campaignProgress; it is compared with
     * mission indexes only for that campaign.
     */
    public static int missionProgress = 0;
    protected static int textColor = -820;
    /**
     * Set once when the class is initialized, so GameCanvas.engine must already hold a
     * ScreenManager by then or the cast fails. Both handlers use it to name states, raise flags
     * and switch states.
     */
    protected static ScreenManager resources = (ScreenManager) GameCanvas.engine;
    protected static Font plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Line height of plainFont; the state 17 banner test multiplies it by itemTotal to get the
     * text block height.
     */
    protected int fontHeight = MenuScreen2.plainFont.getHeight();
    protected int rowHeight;
    /**
     * Row count passed to moveSelection as the visible window size; rowY also clamps rows to it.
     */
    protected int visibleRows;
    protected int contentRows;
    protected int itemLimit;
    /**
     * Visible line count compared with itemTotal to decide whether content scrolls at all.
     */
    protected int visibleCount;
    /**
     * Offline menu selection pair: [0] first visible row, [1] cursor row, so [0] + [1] is the
     * chosen row.
     */
    protected int[] offlineSelection = new int[2];
    /**
     * Six menu labels with a parallel array of state codes, both filled in the constructor.
     */
    private String[] menuItems;
    private int[] menuItemCodes;
    protected int[] optionsSelection = new int[2];
    protected String[] optionLabels;
    protected int[] mapSelection = new int[2];
    /**
     * Skirmish map table from loadMapSummaries; each row is [preview image, map name, three
     * description strings]. It is null outside skirmish mode.
     */
    protected static Object[][] mapList;
    /**
     * Map table decoded once from mapsummary.dat and reused on each later entry to state 19, so
     * the resource is parsed at most once per run unless decoding failed.
     */
    private static Object[][] cachedMaps;
    /**
     * Faction screen phase: 0 while the faction list accepts keys, 1 after a faction is confirmed
     * outside skirmish, 2 once a match is being loaded, which also locks the list.
     */
    public static int selectionPhase = 0;
    protected int[] tutorialSelection;
    protected String[] trainingNames;
    protected String[] campaignNames;
    protected String[] missionNames;
    /**
     * Faction screen selection pair; skirmish confirm and back only read the cursor row [1].
     */
    protected int[] factionSelection;
    protected String[] avatarNames;
    protected String[] avatarGreyNames;
    /**
     * Faction names collected from the #faction_name section of the config file by loadConfig.
     */
    public static String[] factionNames;
    /**
     * Menu mode: 1 is set when an offline row is confirmed and 3 for skirmish (offline row 1 or
     * state 37); the handlers also test 0, 2 and 4 to pick where back and confirm lead.
     */
    protected int gameMode;
    private static int defaultIndex = 1;
    /**
     * Current frame, cycling 0 to 3, advanced by advanceAnimation on every second call.
     */
    protected static int animFrame;
    private static int animTick;
    private static int firstStep = 1;
    private static int secondStep = 2;
    protected static Image footerLeftImage = MenuScreen2.resources.loadImage("ui_footerL");
    protected static Image footerRightImage = MenuScreen2.resources.loadImage("ui_footerR");
    protected static Image topImage;
    protected Image cursorImage;
    protected int cursorHeight;
    protected int cursorWidth;
    /**
     * Loads topImage as a side effect and keeps its height, or 0 when the image did not load; the
     * state 17 banner test adds this height.
     */
    protected static int topHeight = (MenuScreen2.topImage = MenuScreen2.resources.loadImage("ui_top")) == null ? 0 : MenuScreen2.topImage.getHeight();
    /**
     * Text of the message state 25 shows; set together with messageCode by showMessage.
     */
    protected static String messageText;
    /**
     * State number notified when the message in state 25 is dismissed.
     */
    private static int messageCode;
    /**
     * Result table selection pair over the six statistic rows.
     */
    protected int[] resultSelection;
    protected int resultTableRows;
    protected boolean resultWon;
    protected int resultMinutes;
    protected int resultSeconds;
    /**
     * Column headers of the result table: own side name, null for the middle image column, other
     * side name.
     */
    protected String[] resultHeaders;
    /**
     * Six result rows, each [own side value, ui_result image, other side value].
     */
    Object[][] resultRows;
    /**
     * Text shown by state 17: either a help file read on entry or a mission's begin text set by
     * startCampaignMission.
     */
    public static String helpText;
    int itemTotal;
    /**
     * Scroll request applied by scrollList on each update: 0 still, 1 toward the top, 2 toward the
     * end.
     */
    private int scrollDirection;
    private String[] helpFiles;
    protected int[] contentHeaders;
    /**
     * Picks what state 17 shows: 1 to 5 index helpFiles, 6 is the mission briefing and 7 the
     * after-mission screen; -1 is set when leaving the mission list.
     */
    public static int contentPage;
    protected static String selectedFaction;
    protected static String selectedMap;
    protected int[] practiceSelection;
    protected String[] practiceNames;
    /**
     * Chosen difficulty: 2 picks a mission's easy files and 0 the hard ones, and skirmish passes
     * 2, 1 or 0 to the AI through pendingDifficulty. It starts at 2.
     */
    private int practiceDifficulty;
    /**
     * True when the difficulty screen was reached from the campaign list, so its back and confirm
     * lead to campaign states instead of the faction screen.
     */
    private boolean campaignMode;
    /**
     * Vertical scroll of the content: 0 at the top, negative when scrolled down, never below
     * -(itemTotal - visibleCount + 1).
     */
    int scrollOffset;
    /**
     * Maps an Integer font style to the Font built for it, so applyTextStyle creates each style
     * combination only once.
     */
    private Hashtable fontCache;
    int penX;
    int penY;
    int leftMargin;
    int windowTop;
    int windowRight;
    int windowBottom;
    int windowLeft;
    /**
     * Set by applyTextStyle when its style letters contain 'I', cleared otherwise.
     */
    boolean imageSection;
    private static String[] emptyStrings = new String[0];
    /**
     * One SplashItem per campaign in index file order, built on entering state 50 and dropped when
     * leaving state 27.
     */
    private static Vector campaignList;
    /**
     * Row in missionNames; as unlocked missions lead their list, it is also the index into
     * currentCampaign.missions.
     */
    protected int missionIndex;
    /**
     * Row in campaignNames, reset to 0 on entering the offline menu and advanced, with wrap, after
     * the last mission of a campaign.
     */
    protected static int campaignIndex;
    public static SplashItem currentCampaign;
    public static MissionEntry currentMission;
    /**
     * Vertical offset of the state 17 text, lowered by one on each update until the text block
     * ends at or above 90.
     */
    protected int bannerOffset;
    protected int scrollEndY;
    protected String factionName;
    /**
     * Skirmish difficulty captured in loader phase 0 and passed to loadAI in phase 2; -1 until the
     * first skirmish load.
     */
    private static byte pendingDifficulty = -1;
    /**
     * Skirmish loader step run on state 20 updates: -1 idle, 0 to 2 loading steps, 3 to 5
     * one-second waits, 6 starts the game.
     */
    protected static int phase = -1;
    /**
     * Time at which the current loader phase began; the waits in phases 3 to 5 measure 1000 ms
     * from it.
     */
    protected static long phaseStartTime;
    protected int horizontalArrowWidth;
    protected int verticalArrowWidth;
    protected int horizontalArrowHeight;
    protected int verticalArrowHeight;
    protected static int directionUp = 1;
    protected static int directionDown = 2;
    protected static int directionFire = 3;
    protected static int directionBack = 4;
    protected Image arrowHorizontalImage;
    protected Image arrowVerticalImage;
    
    /**
     * Loads the cursor, arrow and avatar image names and builds the text and target tables.
     * cursorImage is dereferenced at once, so ui_cursor must load or construction fails.
     */
    public MenuScreen2() {
        Object[] lobbyImages = { MenuScreen2.resources.loadImage("ui_lobbygame"), MenuScreen2.resources.loadImage("ui_lobbymap") };
        this.tutorialSelection = new int[2];
        // Six rows of the tutorial menu (state 42): rows 0 to 2 open text pages and rows 3 to 5
        // start tutorial maps.
        this.trainingNames = new String[] { TextTable.getText(6), TextTable.getText(7), TextTable.getText(8), TextTable.getText(9), TextTable.getText(10), TextTable.getText(11) };
        this.factionSelection = new int[2];
        this.gameMode = 0;
        this.cursorImage = MenuScreen2.resources.loadImage("ui_cursor");
        this.cursorHeight = this.cursorImage.getHeight();
        this.cursorWidth = this.cursorImage.getWidth();
        this.resultSelection = new int[2];
        this.scrollDirection = 0;
        // Indexed by contentPage when state 17 opens. Entry 0 has no file.
        this.helpFiles = new String[] { null, "/res/help.txt", "/res/tutorial1.txt", "/res/tutorial2.txt", "/res/tutorial3.txt", "/res/about.txt" };
        this.contentHeaders = new int[] { -1, 3, 10, 10, 10, 4, 11, 12, 13 };
        this.practiceSelection = new int[2];
        this.practiceDifficulty = 2;
        this.fontCache = new Hashtable();
        this.imageSection = false;
        this.bannerOffset = 0;
        this.scrollEndY = 0;
        // Row pitch is the cursor height plus two pixels; with a 14-pixel cursor rows are 16
        // pixels apart.
        this.rowHeight = this.cursorHeight + 2;
        this.menuItems = new String[6];
        this.menuItemCodes = new int[6];
        this.menuItems[0] = TextTable.getText(14);
        this.menuItemCodes[0] = 20;
        this.menuItems[1] = TextTable.getText(15);
        this.menuItemCodes[1] = 19;
        this.menuItems[2] = TextTable.getText(12);
        this.menuItems[3] = TextTable.getText(83);
        this.menuItemCodes[3] = 49;
        this.menuItems[4] = TextTable.getText(17);
        this.menuItemCodes[4] = 24;
        this.menuItems[5] = TextTable.getText(19);
        this.menuItemCodes[5] = 44;
        (this.menuLabels = new String[5])[0] = TextTable.getText(81);
        this.menuLabels[1] = TextTable.getText(21);
        this.menuLabels[2] = TextTable.getText(23);
        this.menuLabels[3] = TextTable.getText(24);
        this.menuLabels[4] = TextTable.getText(25);
        // By the state names set in the handlers, row 0 opens the campaign list (50), row 1 map
        // selection (19), row 2 options (28) and rows 3 and 4 the content screen (17).
        this.offlineTargets = new int[] { 50, 19, 28, 17, 17 };
        this.arrowHorizontalImage = MenuScreen2.resources.loadImage("ui_arrowsH");
        this.arrowVerticalImage = MenuScreen2.resources.loadImage("ui_arrowsV");
        // Two avatar image names; their count is the item total used when moving through the
        // faction list.
        this.avatarNames = new String[] { "ui_ava1", "ui_ava2" };
        this.avatarGreyNames = new String[] { "ui_ava1_g", "ui_ava2_g" };
    }
    
    /**
     * Steps a wrapping index through count items: direction 1 moves back, any other value moves
     * forward. With count 3, 0 with direction 1 gives 2 and 2 with direction 2 gives 0; with count
     * 0 it returns -1 or 0.
     */
    private static int nextFocus(final int current, final int count, final int direction) {
        int next = current;
        if (direction == 1) {
            if (--next < 0) {
                next = count - 1;
            }
        }
        else if (++next >= count) {
            next = 0;
        }
        return next;
    }
    
    // selection[0] is the first visible item, selection[1] the cursor row; bit 1 moves up, bit 2 down, bit 4 clamps instead of wrapping
    protected static void moveSelection(final int[] selection, final int total, final int visible, final int flags) {
        // Both direction bits at once cancel out, so nothing moves.
        if ((flags & 0x1) == 0x1 && (flags & 0x2) == 0x2) {
            return;
        }
        // An empty list leaves the selection as it is.
        if (total <= 0) {
            return;
        }
        // limit is the number of rows actually on screen, the smaller of total and visible.
        int limit = total;
        if (total > visible) {
            limit = visible;
        }
        if ((flags & 0x1) == 0x1) {
            --selection[1];
            // The cursor left the top row. At the first item the clamp bit keeps it at [0, 0];
            // otherwise it wraps to the last item. With 10 items and 4 visible the pair becomes
            // [6, 3], item 9; with 3 items and 4 visible it becomes [0, 2].
            if (selection[1] < 0) {
                if (selection[0] == 0) {
                    if ((flags & 0x4) == 0x4) {
                        selection[1] = 0;
                        selection[0] = 0;
                        return;
                    }
                    if (total <= visible) {
                        selection[0] = 0;
                        selection[1] = total - 1;
                        return;
                    }
                    selection[0] = total - visible;
                    selection[1] = visible - 1;
                    return;
                }
                // Not yet at the first item, so the window scrolls up one and the cursor stays on
                // the top row.
                --selection[0];
                selection[1] = 0;
            }
        }
        else {
            ++selection[1];
            // The cursor passed the last row on screen. With the clamp bit and 10 items, 4
            // visible, [6, 3] stays [6, 3] because the window start is capped at total - visible.
            if (selection[1] >= limit) {
                if ((flags & 0x4) == 0x4) {
                    if (total <= visible) {
                        selection[0] = 0;
                        selection[1] = visible - 1;
                        return;
                    }
                    ++selection[0];
                    selection[0] = Math.min(selection[0], total - visible);
                    selection[1] = visible - 1;
                    return;
                }
                // Without the clamp bit a list that fits wraps the cursor to row 0; a list on its
                // last page wraps to [0, 0]; otherwise the window scrolls down one and the cursor
                // stays on the bottom row.
                if (total <= visible) {
                    selection[1] = 0;
                    return;
                }
                if (selection[0] == total - visible) {
                    selection[1] = 0;
                    selection[0] = 0;
                    return;
                }
                ++selection[0];
                selection[1] = visible - 1;
            }
        }
    }
    
    /**
     * Dispatches one key event to the case for the current state. Bit 1 of keyFlags pairs with
     * isKeyDown checks and bit 2 with wasKeyReleased, and each case acts on at most one key before
     * breaking. The return is the negation of resources.active after the case runs.
     */
    public boolean handleKeys(final int keyFlags, final byte state) {
        // active is cleared first so the returned value reflects only this dispatch.
        MenuScreen2.resources.active = false;
        switch (state) {
            case 17: {
                MenuScreen2.resources.setName("Controller.STATE_MENU_CONTENT");
                // Key 4 returns the text to the top and requests a redraw through flag 0.
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(4)) {
                    this.scrollOffset = 0;
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(8)) {
                    // Jumps to the end, the lowest scrollOffset scrollList allows: -(itemTotal -
                    // visibleCount + 1). With 20 items and 8 visible, that is -13. Content that
                    // fits stays at 0, as scrollList never scrolls it.
                    this.scrollOffset = (this.itemTotal > this.visibleCount) ? -(this.itemTotal - this.visibleCount + 1) : 0;
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                // Keys 1 and 2 only set a direction; scrollList applies it one step per update
                // until key 3 is released below.
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(1)) {
                    this.scrollDirection = 1;
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(2)) {
                    this.scrollDirection = 2;
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(268435456)) {
                    // Help pages opened from the tutorial menu (contentPage 2 to 4) go back to it.
                    // The mission briefing and the after-mission screen (6 and 7) cannot be left
                    // this way.
                    if (MenuScreen2.contentPage == 2 || MenuScreen2.contentPage == 3 || MenuScreen2.contentPage == 4) {
                        MenuScreen2.resources.notifyHandler((byte)42);
                        break;
                    }
                    if (MenuScreen2.contentPage == 7 || MenuScreen2.contentPage == 6) {
                        break;
                    }
                    MenuScreen2.resources.notifyHandler((byte)27);
                    break;
                }
                // Confirm hands over to startSelectedMission, which acts only when contentPage is
                // 6 or 7.
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(704659472)) {
                    this.startSelectedMission();
                    break;
                }
                // Releasing key 3 stops continuous scrolling started by keys 1 or 2.
                if ((keyFlags & 0x2) == 0x2 && GameCanvas.wasKeyReleased(3)) {
                    this.scrollDirection = 0;
                }
                break;
            }
            case 19: {
                MenuScreen2.resources.setName("Controller.STATE_MENU_SELECT_MAP");
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(4)) {
                    // Passing the full list length as the visible count means the window never
                    // scrolls: [0] stays 0 and the cursor wraps over all maps. scrollOffset resets
                    // so the new map's text starts at the top.
                    moveSelection(this.mapSelection, MenuScreen2.mapList.length, MenuScreen2.mapList.length, 1);
                    this.scrollOffset = 0;
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(8)) {
                    moveSelection(this.mapSelection, MenuScreen2.mapList.length, MenuScreen2.mapList.length, 2);
                    this.scrollOffset = 0;
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                // Keys 1 and 2 scroll the selected map's description, applied by scrollList on
                // updates.
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(1)) {
                    this.scrollDirection = 1;
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(2)) {
                    this.scrollDirection = 2;
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(268435456)) {
                    // Skirmish goes back to the offline menu (27); other modes go to state 16.
                    if (this.gameMode == 3) {
                        MenuScreen2.resources.notifyHandler((byte)27);
                        break;
                    }
                    MenuScreen2.resources.notifyHandler((byte)16);
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(704659472)) {
                    // Stores the chosen map name (column 1 of its row) as side two's name, then
                    // resets the faction picks: mode and previousMode -1 make state 20 ask for the
                    // player faction first, and phase -1 keeps the loader idle until a difficulty
                    // is chosen.
                    GameState.nameSideTwo = (String)MenuScreen2.mapList[this.mapSelection[0] + this.mapSelection[1]][1];
                    this.factionSelection[1] = 0;
                    this.factionSelection[0] = 0;
                    MenuScreen2.selectionPhase = 0;
                    GameState.mode = -1;
                    GameState.previousMode = -1;
                    MenuScreen2.phase = -1;
                    MenuScreen2.resources.notifyHandler((byte)20);
                    break;
                }
                if ((keyFlags & 0x2) == 0x2 && GameCanvas.wasKeyReleased(3)) {
                    this.scrollDirection = 0;
                    MenuScreen2.resources.setFlag((byte)0, true);
                }
                break;
            }
            case 20: {
                MenuScreen2.resources.setName("Controller.STATE_MENU_SELECT_FACTION");
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(4)) {
                    // The faction list moves only in phase 0, before a faction is locked in.
                    if (MenuScreen2.selectionPhase == 0) {
                        moveSelection(this.factionSelection, this.avatarNames.length, this.visibleRows, 1);
                        MenuScreen2.resources.setFlag((byte)0, true);
                    }
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(8)) {
                    if (MenuScreen2.selectionPhase == 0) {
                        moveSelection(this.factionSelection, this.avatarNames.length, this.visibleRows, 2);
                        MenuScreen2.resources.setFlag((byte)0, true);
                    }
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(268435456)) {
                    // The 268435456 key is ignored while the skirmish loader in handleEvent is
                    // between phase 1 and 6, so loading cannot be left half done.
                    if (MenuScreen2.phase >= 1 && MenuScreen2.phase <= 6) {
                        break;
                    }
                    // Modes 2 and 4 go back to state 16, mode 1 to state 21.
                    if (this.gameMode == 2 || this.gameMode == 4) {
                        MenuScreen2.resources.notifyHandler((byte)16);
                        break;
                    }
                    if (this.gameMode == 1) {
                        MenuScreen2.resources.notifyHandler((byte)21);
                        break;
                    }
                    if (this.gameMode == 3) {
                        this.campaignMode = false;
                        // Skirmish back key: with no player faction yet it returns to map
                        // selection; after one it undoes that pick by putting the cursor on its
                        // row (mode 2 gives row 1) and clearing mode, so the screen asks for the
                        // player faction again.
                        if (GameState.mode == -1) {
                            MenuScreen2.resources.notifyHandler((byte)19);
                            break;
                        }
                        this.factionSelection[1] = GameState.mode - 1;
                        GameState.mode = -1;
                        break;
                    }
                    MenuScreen2.resources.notifyHandler((byte)19);
                    break;
                }
                // Confirm acts only in phase 0, so repeats are ignored once a faction is locked.
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(704659472) && MenuScreen2.selectionPhase == 0) {
                    if (this.gameMode == 0) {
                        // Faction codes are the absolute row plus one, so the first row is faction
                        // 1.
                        GameState.mode = (byte)(this.factionSelection[0] + this.factionSelection[1] + 1);
                        MenuScreen2.selectionPhase = 1;
                        MenuScreen2.resources.notifyHandler((byte)29);
                        break;
                    }
                    if (this.gameMode == 4) {
                        MenuScreen2.selectedMap = GameState.nameSideTwo;
                        GameState.mode = (byte)(this.factionSelection[0] + this.factionSelection[1] + 1);
                        MenuScreen2.selectionPhase = 1;
                        MenuScreen2.resources.notifyHandler((byte)29);
                        break;
                    }
                    if (this.gameMode == 2) {
                        MenuScreen2.selectionPhase = 1;
                        GameState.mode = (byte)(this.factionSelection[0] + this.factionSelection[1] + 1);
                        MenuScreen2.resources.notifyHandler((byte)29);
                        break;
                    }
                    if (this.gameMode == 3) {
                        // Skirmish picks two factions on one screen: the first confirm stores the
                        // player's as mode and resets the cursor, the second stores the opponent's
                        // as previousMode and opens the difficulty screen (47). Both use the
                        // cursor row only.
                        if (GameState.mode == -1) {
                            GameState.mode = (byte)(this.factionSelection[1] + 1);
                            this.factionSelection[1] = 0;
                            this.factionSelection[0] = 0;
                            break;
                        }
                        if (GameState.previousMode == -1) {
                            GameState.previousMode = (byte)(this.factionSelection[1] + 1);
                            MenuScreen2.resources.notifyHandler((byte)47);
                        }
                    }
                }
                break;
            }
            case 25: {
                MenuScreen2.resources.setName("Controller.STATE_MENU_MESSAGE");
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(268435456)) {
                    // Dismissing the message switches to the stored messageCode; when that is the
                    // offline menu (27) background music restarts first.
                    if (MenuScreen2.messageCode == 27) {
                        GameCanvas.playSound("bg.mid", 99);
                    }
                    MenuScreen2.resources.notifyHandler((byte)MenuScreen2.messageCode);
                }
                break;
            }
            case 27: {
                MenuScreen2.resources.setName("Controller.STATE_MENU_OFFLINE");
                // Keys 2097153 and 4194306 move the offline menu up and down; flag 4 is raised
                // along with flag 0, as on entry to this state.
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(2097153)) {
                    moveSelection(this.offlineSelection, this.menuLabels.length, this.visibleRows, 1);
                    MenuScreen2.resources.setFlag((byte)4, true);
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(4194306)) {
                    moveSelection(this.offlineSelection, this.menuLabels.length, this.visibleRows, 2);
                    MenuScreen2.resources.setFlag((byte)4, true);
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(268435456)) {
                    // The back key here opens the exit confirmation (38).
                    MenuScreen2.resources.notifyHandler((byte)38);
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(704659472)) {
                    this.gameMode = 1;
                    MenuScreen2.contentPage = 0;
                    // The chosen row indexes offlineTargets, which runs parallel to menuLabels.
                    // Rows 3 and 4 open state 17 with contentPage 1 or 5, which pick the help and
                    // about files in helpFiles. Row 1 sets game mode 3 and opens map selection
                    // (target 19).
                    final int selected = this.offlineSelection[0] + this.offlineSelection[1];
                    if (selected == 3) {
                        MenuScreen2.contentPage = 1;
                    }
                    else if (selected == 4) {
                        MenuScreen2.contentPage = 5;
                    }
                    else if (selected == 1) {
                        this.gameMode = 3;
                    }
                    // Every offline pick clears campaignMode, so the difficulty screen only treats
                    // a later campaign list pick as campaign play.
                    this.campaignMode = false;
                    TextRenderer.log("server select enter");
                    MenuScreen2.resources.notifyHandler((byte)this.offlineTargets[this.offlineSelection[0] + this.offlineSelection[1]]);
                }
                break;
            }
            case 28: {
                MenuScreen2.resources.setName("Controller.STATE_MENU_OPTIONS");
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(2097153)) {
                    moveSelection(this.optionsSelection, this.optionLabels.length, this.visibleRows, 1);
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(4194306)) {
                    moveSelection(this.optionsSelection, this.optionLabels.length, this.visibleRows, 2);
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(268435456)) {
                    MenuScreen2.resources.notifyHandler((byte)27);
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(704659472)) {
                    // The assignment inside the condition toggles soundEnabled: turning it off
                    // stops sounds and turning it on starts the background music. The label is
                    // then rebuilt and the options record saved.
                    if (!(GameCanvas.soundEnabled = !GameCanvas.soundEnabled)) {
                        GameCanvas.stopSounds();
                    }
                    else {
                        GameCanvas.playSound("bg.mid", 99);
                    }
                    this.setOptionsText(GameCanvas.soundEnabled, true);
                }
                break;
            }
            case 36: {
                MenuScreen2.resources.setName("Controller.STATE_MENU_RESULT");
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(2097153)) {
                    // The result table moves over 6 rows with resultTableRows - 1 visible; flags 5
                    // and 6 are up and down with the clamp bit, so the cursor stops at either end
                    // instead of wrapping.
                    moveSelection(this.resultSelection, 6, this.resultTableRows - 1, 5);
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(4194306)) {
                    moveSelection(this.resultSelection, 6, this.resultTableRows - 1, 6);
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(704659472)) {
                    // Continuing from results returns skirmish to the offline menu with music;
                    // other modes go to state 16.
                    if (this.gameMode == 3) {
                        GameCanvas.playSound("bg.mid", 99);
                        MenuScreen2.resources.notifyHandler((byte)27);
                        break;
                    }
                    MenuScreen2.resources.notifyHandler((byte)16);
                }
                break;
            }
            case 38: {
                MenuScreen2.resources.setName("Controller.STATE_MENU_EXIT");
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(268435456)) {
                    // The back key cancels quitting and returns to the offline menu.
                    MenuScreen2.resources.notifyHandler((byte)27);
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(704659472)) {
                    // Sounds are stopped and released and the options saved before MIDlet.quit
                    // ends the application.
                    GameCanvas.stopSounds();
                    GameCanvas.releaseSounds();
                    saveOptions();
                    MIDlet.quit();
                }
                break;
            }
            case 42: {
                MenuScreen2.resources.setName("Controller.STATE_MENU_TUTORIAL");
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(2097153)) {
                    moveSelection(this.tutorialSelection, this.trainingNames.length, this.visibleRows, 1);
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(4194306)) {
                    moveSelection(this.tutorialSelection, this.trainingNames.length, this.visibleRows, 2);
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(268435456)) {
                    // The tutorial cursor resets so the menu reopens at its first row.
                    this.tutorialSelection[1] = 0;
                    this.tutorialSelection[0] = 0;
                    MenuScreen2.resources.notifyHandler((byte)27);
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(704659472)) {
                    String mapPath = null;
                    String scriptPath = null;
                    boolean tutorialMode = false;
                    // Rows 0 to 2 show the tutorial text pages, with contentPage 2 to 4 picking
                    // helpFiles entries, and return at once. Rows 3 to 5 load a tutorial map and
                    // script and start the game.
                    switch (this.tutorialSelection[0] + this.tutorialSelection[1]) {
                        case 0: {
                            MenuScreen2.contentPage = 2;
                            MenuScreen2.resources.notifyHandler((byte)17);
                            return true;
                        }
                        case 1: {
                            MenuScreen2.contentPage = 3;
                            MenuScreen2.resources.notifyHandler((byte)17);
                            return true;
                        }
                        case 2: {
                            MenuScreen2.contentPage = 4;
                            MenuScreen2.resources.notifyHandler((byte)17);
                            return true;
                        }
                        case 3: {
                            tutorialMode = true;
                            scriptPath = "/res/script1.dat";
                            mapPath = "/res/map1.sim";
                            break;
                        }
                        case 4: {
                            tutorialMode = true;
                            scriptPath = "/res/script2.dat";
                            mapPath = "/res/map2.sim";
                            break;
                        }
                        case 5: {
                            tutorialMode = true;
                            scriptPath = "/res/script3.dat";
                            mapPath = "/res/map3.sim";
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    if (tutorialMode) {
                        // resultType 1 marks a tutorial game, so entering state 42 afterwards
                        // clears the game state; the player takes side 1.
                        GameController.resultType = 1;
                        GameState.mode = 1;
                        // The map is read and loaded through loadPendingGame before the script is
                        // read and the controller started; a missing resource makes readResource
                        // fail before the game starts.
                        MoveController.mapData = readResource(mapPath);
                        GameStateController.loadPendingGame();
                        TextRenderer.log("tutorial map loaded.");
                        MoveController.scriptData = readResource(scriptPath);
                        TextRenderer.log("tutorial script loaded");
                        try {
                            MoveController.getInstance().start((byte)1);
                        }
                        catch (RegisterException ex) {
                            ex.printStackTrace();
                        }
                        // Register (1, 3) receives the player's faction and (1, 4) the opponent's,
                        // here 2, and (0, 1) the name "Tutorial"; the skirmish and campaign starts
                        // write the same slots.
                        GameState.getInstance().getDataStore().setInt(1, 3, GameState.mode);
                        GameState.getInstance().getDataStore().setInt(1, 4, 2);
                        GameState.getInstance().getDataStore().setObject(0, 1, "Tutorial");
                        // Menu sounds stop before switching to state 13.
                        GameCanvas.stopSounds();
                        MenuScreen2.resources.notifyHandler((byte)13);
                    }
                }
                break;
            }
            case 45: {
                MenuScreen2.resources.setName("Controller.STATE_MENU_GOTO_URL");
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(268435456)) {
                    GameCanvas.playSound("bg.mid", 99);
                    MenuScreen2.resources.notifyHandler((byte)27);
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(704659472)) {
                    // platformRequest's ConnectionNotFoundException is printed, and options are
                    // saved and the application quits either way.
                    try {
                        ((javax.microedition.midlet.MIDlet)MIDlet.instance).platformRequest(null);
                    }
                    catch (ConnectionNotFoundException ex) {
                        ex.printStackTrace();
                    }
                    saveOptions();
                    MIDlet.quit();
                }
                break;
            }
            case 47: {
                MenuScreen2.resources.setName("Controller.STATE_MENU_PRACTICE_LEVEL");
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(2097153)) {
                    moveSelection(this.practiceSelection, this.practiceNames.length, this.visibleRows, 1);
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(4194306)) {
                    moveSelection(this.practiceSelection, this.practiceNames.length, this.visibleRows, 2);
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(268435456)) {
                    // In campaign play back returns to the campaign list. In skirmish it undoes
                    // the opponent pick: the cursor goes to that faction's row and previousMode is
                    // cleared, so the faction screen asks for the opponent again.
                    if (this.campaignMode) {
                        MenuScreen2.resources.notifyHandler((byte)50);
                        break;
                    }
                    this.factionSelection[1] = GameState.previousMode - 1;
                    GameState.previousMode = -1;
                    MenuScreen2.resources.notifyHandler((byte)20);
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(704659472)) {
                    if (this.campaignMode) {
                        // Campaign difficulty rows: row 0 gives 2 (easy files), any other row 0
                        // (hard files); the mission list (51) follows.
                        if (this.practiceSelection[1] == 0) {
                            this.practiceDifficulty = 2;
                        }
                        else {
                            this.practiceDifficulty = 0;
                        }
                        MenuScreen2.resources.notifyHandler((byte)51);
                        break;
                    }
                    // Skirmish rows 0, 1 and 2 give difficulty 2, 1 and 0; only the cursor row is
                    // read.
                    switch (this.practiceSelection[1]) {
                        case 0: {
                            this.practiceDifficulty = 2;
                            break;
                        }
                        case 1: {
                            this.practiceDifficulty = 1;
                            break;
                        }
                        case 2: {
                            this.practiceDifficulty = 0;
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Sounds are stopped and released before loading. selectionPhase 2 locks the
                    // faction keys, and phase 0 starts the loader; entering state 20 in skirmish
                    // mode leaves phase as set here.
                    GameCanvas.stopSounds();
                    GameCanvas.releaseSounds();
                    MenuScreen2.selectionPhase = 2;
                    MenuScreen2.resources.notifyHandler((byte)20);
                    MenuScreen2.phase = 0;
                }
                break;
            }
            case 50: {
                MenuScreen2.resources.setName("Controller.STATE_MENU_CAMPAIGN");
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(268435456)) {
                    MenuScreen2.resources.notifyHandler((byte)27);
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(2097153)) {
                    // The campaign list wraps through nextFocus; direction 1 moves to the previous
                    // campaign.
                    MenuScreen2.campaignIndex = nextFocus(MenuScreen2.campaignIndex, this.campaignNames.length, 1);
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(4194306)) {
                    MenuScreen2.campaignIndex = nextFocus(MenuScreen2.campaignIndex, this.campaignNames.length, 2);
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(704659472)) {
                    // campaignMode makes the next difficulty screen lead to the mission list
                    // rather than the faction screen.
                    MenuScreen2.currentCampaign = (SplashItem)MenuScreen2.campaignList.elementAt(MenuScreen2.campaignIndex);
                    this.campaignMode = true;
                    MenuScreen2.resources.notifyHandler((byte)47);
                }
                break;
            }
            case 51: {
                MenuScreen2.resources.setName("Controller.STATE_MENU_MISSION");
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(268435456)) {
                    MenuScreen2.contentPage = -1;
                    // A tutorial-type campaign returns to the offline menu, because state 50 with
                    // campaignType 0 forwards straight back to the mission list on its first
                    // update.
                    if (MenuScreen2.campaignType == 0) {
                        MenuScreen2.resources.notifyHandler((byte)27);
                        break;
                    }
                    MenuScreen2.resources.notifyHandler((byte)50);
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(2097153)) {
                    this.missionIndex = nextFocus(this.missionIndex, this.missionNames.length, 1);
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(4194306)) {
                    this.missionIndex = nextFocus(this.missionIndex, this.missionNames.length, 2);
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(704659472)) {
                    // reset is false, so the game state is not cleared before showing the
                    // briefing.
                    startCampaignMission(false, this.missionIndex);
                }
                break;
            }
            default: {
                break;
            }
        }
        // The return is the negation of resources.active after the case ran.
        return !MenuScreen2.resources.active;
    }
    
    /**
     * Starts the background track with the same arguments used elsewhere in this class.
     */
    public static void playBackgroundMusic() {
        GameCanvas.playSound("bg.mid", 99);
    }
    
    protected final void startSelectedMission() {
        // contentPage 7 follows a finished mission. After a win that was not the campaign's last
        // mission, the next mission starts; the last index is missionCount - 1. Otherwise the game
        // state is cleared and the campaign list returns.
        if (MenuScreen2.contentPage == 7) {
            // On a win before the last mission, startCampaignMission with index -1 opens the next
            // mission's briefing and clears the finished game's state.
            if (GameController.playerWon && MenuScreen2.currentMission.index != MenuScreen2.currentCampaign.missionCount - 1) {
                startCampaignMission(true, -1);
                return;
            }
            if (MenuScreen2.currentMission.index == MenuScreen2.currentCampaign.missionCount - 1) {
                // After the last mission campaignIndex moves to the next campaign and wraps: with
                // 3 campaigns, index 2 becomes 0.
                MenuScreen2.campaignIndex = ++MenuScreen2.campaignIndex % MenuScreen2.campaignList.size();
            }
            // Game state, GUI and pending game data are cleared before returning to the campaign
            // list.
            GameStateController.resetAll();
            GuiManager.reset();
            GameStateController.clearPending();
            MenuScreen2.resources.notifyHandler((byte)50);
            return;
        }
        // contentPage 6 is the mission briefing. The map must be read and passed to loadPendingGame
        // before the script is read and the controller started, the same order the tutorial and
        // skirmish paths use.
        if (MenuScreen2.contentPage == 6) {
            // Loading locks the faction screen (selectionPhase 2) and sets matchLoading before any
            // resource is read.
            GameCanvas.stopSounds();
            MenuScreen2.selectionPhase = 2;
            GameController.matchLoading = true;
            String basePath;
            // Tutorial-type campaigns always use the easy files, as practiceDifficulty is forced
            // to 2.
            if (MenuScreen2.campaignType == 0) {
                this.practiceDifficulty = 2;
                basePath = "/res/tutorial/";
            }
            else {
                basePath = "/res/campaign/";
            }
            // Difficulty 2 reads easyMap, any other value hardMap, under the folder chosen above,
            // for example "/res/campaign/" followed by the mission's easyMap.
            MoveController.mapData = readResource(basePath + ((this.practiceDifficulty == 2) ? MenuScreen2.currentMission.easyMap : MenuScreen2.currentMission.hardMap));
            GameStateController.loadPendingGame();
            MoveController.scriptData = readResource(basePath + ((this.practiceDifficulty == 2) ? MenuScreen2.currentMission.easyScript : MenuScreen2.currentMission.hardScript));
            try {
                // A RegisterException is printed and the start continues.
                MoveController.getInstance().start((byte)1);
            }
            catch (RegisterException ex) {
                ex.printStackTrace();
            }
            // The mission's faction1 becomes the player side and faction2 the opponent, written to
            // the same data store slots as the other starts, together with text table entries 69
            // and 70 as the two names.
            GameState.mode = (byte)MenuScreen2.currentMission.faction1;
            final byte opponentFaction = (byte)MenuScreen2.currentMission.faction2;
            GameState.getInstance().getDataStore().setInt(1, 3, GameState.mode);
            GameState.getInstance().getDataStore().setInt(1, 4, opponentFaction);
            GameState.getInstance().getDataStore().setObject(0, 1, TextTable.getText(69));
            GameState.getInstance().getDataStore().setObject(0, 0, TextTable.getText(70));
            MenuScreen2.resources.notifyHandler((byte)13);
        }
    }
    
    /**
     * Applies one scroll step per call, only when a direction is set and the content is longer
     * than the view. With 12 items and 10 visible, offsets run from 0 down to -3; up stops at 0
     * and down at that floor.
     */
    protected final void scrollList() {
        if (this.scrollDirection > 0 && this.itemTotal > this.visibleCount) {
            if (this.scrollDirection == 1) {
                ++this.scrollOffset;
                if (this.scrollOffset > 0) {
                    this.scrollOffset = 0;
                }
            }
            else if (this.scrollDirection == 2) {
                --this.scrollOffset;
                if (this.scrollOffset < -(this.itemTotal - this.visibleCount + 1)) {
                    this.scrollOffset = -(this.itemTotal - this.visibleCount + 1);
                }
            }
        }
    }
    
    /**
     * Returns the y of a list row: rows start two cursor heights down, and rows past visibleRows
     * are clamped to it. With cursorHeight 16, row 0 is at 32; row 12 with visibleRows 5 is at
     * 112.
     */
    protected final int rowY(int row) {
        if (row >= this.visibleRows) {
            row = this.visibleRows;
        }
        return this.cursorHeight * (row + 2);
    }
    
    /**
     * Returns the widest of the strings measured in plainFont, or 0 for an empty array.
     */
    protected static int maxStringWidth(final String[] texts) {
        int maxWidth = 0;
        for (int i = 0; i < texts.length; ++i) {
            final int stringWidth;
            if ((stringWidth = MenuScreen2.plainFont.stringWidth(texts[i])) > maxWidth) {
                maxWidth = stringWidth;
            }
        }
        return maxWidth;
    }
    
    /**
     * Dispatches one engine event to the case for the given state. Most cases test tryEnter, then
     * tryUpdate, then tryExit, and treat a true result as that event having been handled. Entry
     * work sets up selections and data, update work drives timed steps, and exit work clears
     * state. The return is the negation of resources.active afterwards.
     */
    public boolean handleEvent(final byte event, final byte state) {
        MenuScreen2.resources.active = false;
        switch (state) {
            case -1: {
                MenuScreen2.resources.setName("Controller.STATE_GLOBAL");
                // The global state does no work of its own and only passes the event through the
                // three checks.
                if (!MenuScreen2.resources.tryEnter(event) && !MenuScreen2.resources.tryUpdate(event)) {
                    MenuScreen2.resources.tryExit(event);
                }
                break;
            }
            case 17: {
                MenuScreen2.resources.setName("Controller.STATE_MENU_CONTENT");
                if (MenuScreen2.resources.tryEnter(event)) {
                    // The briefing and after-mission pages drop the map and script bytes held by
                    // MoveController; startSelectedMission reads them again for a start.
                    if (MenuScreen2.contentPage == 6 || MenuScreen2.contentPage == 7) {
                        MoveController.mapData = null;
                        MoveController.scriptData = null;
                    }
                    if (MenuScreen2.contentPage != 6 && MenuScreen2.contentPage != 7) {
                        // contentPage indexes helpFiles, so it must be 1 to 5 here; entry 0 is
                        // null. The file holds one string read with readUTF, a two-byte length
                        // followed by modified UTF-8. A missing file leaves helpText empty.
                        final InputStream resourceAsStream = this.getClass().getResourceAsStream(this.helpFiles[MenuScreen2.contentPage]);
                        MenuScreen2.helpText = "";
                        if (resourceAsStream != null) {
                            try {
                                final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
                                MenuScreen2.helpText = dataInputStream.readUTF();
                                // The about page gets three line breaks appended and the help page
                                // two; other pages use the text as read.
                                if (MenuScreen2.contentPage == 5) {
                                    MenuScreen2.helpText = String.valueOf(MenuScreen2.helpText) + "\r\n\r\n\r\n";
                                }
                                else if (MenuScreen2.contentPage == 1) {
                                    MenuScreen2.helpText = String.valueOf(MenuScreen2.helpText) + "\r\n\r\n";
                                }
                            }
                            catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            finally {
                                try {
                                    resourceAsStream.close();
                                }
                                catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                    else if (MenuScreen2.contentPage == 6) {
                        // The briefing shows the mission's faction name; its text was already
                        // placed in helpText by startCampaignMission.
                        this.factionName = MenuScreen2.currentMission.factionName;
                    }
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if (MenuScreen2.resources.tryUpdate(event)) {
                    if (state == 17) {
                        // While the text block still reaches below 90, the banner moves up by one
                        // on each update. With 10 lines of height 12 and topHeight 20, the sum is
                        // 120 + 20 + 5 = 145, so 55 updates pass before startSelectedMission runs.
                        // For a contentPage other than 6 or 7 that call does nothing.
                        if (this.itemTotal * this.fontHeight + MenuScreen2.topHeight + 5 + this.bannerOffset > 90) {
                            --this.bannerOffset;
                        }
                        else {
                            this.startSelectedMission();
                        }
                    }
                    // Content scrolling still runs on each update, after the banner step.
                    this.scrollList();
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if (MenuScreen2.resources.tryExit(event)) {
                    // Leaving the content screen resets scrolling and asks resources to evict
                    // these named images.
                    this.scrollDirection = 0;
                    this.scrollOffset = 0;
                    MenuScreen2.resources.evictImage("Unit_Selection");
                    MenuScreen2.resources.evictImage("Bounding_Box");
                    MenuScreen2.resources.evictImage("Control_Grp_Display");
                    MenuScreen2.resources.evictImage("Avatar");
                    MenuScreen2.resources.evictImage("Info_Panel");
                    MenuScreen2.resources.evictImage("Multiple_units");
                    MenuScreen2.resources.evictImage("Mini_Map");
                    MenuScreen2.resources.evictImage("Amt_of_Resources");
                    MenuScreen2.resources.evictImage("Population");
                    MenuScreen2.resources.evictImage("Build_Menu_Basic");
                    MenuScreen2.resources.evictImage("Build_Menu");
                    MenuScreen2.resources.evictImage("ui_ava1");
                    MenuScreen2.resources.evictImage("ui_ava2");
                    MenuScreen2.resources.evictImage("bounding_box");
                }
                break;
            }
            case 19: {
                MenuScreen2.resources.setName("Controller.STATE_MENU_SELECT_MAP");
                if (MenuScreen2.resources.tryEnter(event)) {
                    // Only skirmish uses the map list. A failed decode leaves cachedMaps null, so
                    // mapList is null and the first update shows a message that leads to state 16.
                    if (this.gameMode == 3) {
                        if (MenuScreen2.cachedMaps == null) {
                            try {
                                MenuScreen2.cachedMaps = loadMapSummaries(readResource("/res/skirmish/mapsummary.dat"));
                            }
                            catch (IOException ex) {}
                        }
                        MenuScreen2.mapList = MenuScreen2.cachedMaps;
                    }
                    else {
                        MenuScreen2.mapList = null;
                    }
                    // The map cursor starts at the first map each time the screen is entered.
                    this.mapSelection[1] = 0;
                    this.mapSelection[0] = 0;
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if (MenuScreen2.resources.tryUpdate(event)) {
                    // With no maps a message is shown whose dismissal goes to state 16; scrolling
                    // still runs.
                    if (MenuScreen2.mapList == null || MenuScreen2.mapList.length == 0) {
                        showMessage(TextTable.getText(27), 16);
                    }
                    this.scrollList();
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if (MenuScreen2.resources.tryExit(event)) {
                    this.scrollOffset = 0;
                }
                break;
            }
            case 20: {
                MenuScreen2.resources.setName("Controller.STATE_MENU_SELECT_FACTION");
                if (MenuScreen2.resources.tryEnter(event)) {
                    // The previously chosen faction name is kept only in modes 4 and 1.
                    if (this.gameMode != 4 && this.gameMode != 1) {
                        MenuScreen2.selectedFaction = null;
                    }
                    // Outside skirmish the phase is reset to 0; skirmish keeps the -1 set on map
                    // confirm or the 0 set when a difficulty is chosen.
                    if (this.gameMode != 3) {
                        MenuScreen2.phase = 0;
                    }
                    if (this.gameMode == 3) {
                        // In skirmish side one is named with text entry 70, and the cursor resets
                        // only while no player faction has been chosen, so coming back to pick the
                        // opponent keeps the list position.
                        GameState.nameSideOne = TextTable.getText(70);
                        if (GameState.mode == -1) {
                            this.factionSelection[1] = 0;
                            this.factionSelection[0] = 0;
                        }
                    }
                    else {
                        this.factionSelection[1] = 0;
                        this.factionSelection[0] = 0;
                    }
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if (MenuScreen2.resources.tryUpdate(event)) {
                    // The faction screen animates on every update, including while loading.
                    advanceAnimation();
                    // skirmish loading runs in steps, one per update, then waits a few seconds before starting
                    if (this.gameMode == 3 && MenuScreen2.phase != -1) {
                        // Phase 0 reads the chosen map file, "/res/skirmish/" + map name + ".sim",
                        // and loads it with no script; the difficulty is captured first for phase
                        // 2.
                        if (MenuScreen2.phase == 0) {
                            GameController.matchLoading = true;
                            MenuScreen2.pendingDifficulty = (byte)this.practiceDifficulty;
                            MoveController.mapData = readResource("/res/skirmish/" + GameState.nameSideTwo + ".sim");
                            MoveController.scriptData = null;
                            GameStateController.loadPendingGame();
                            MenuScreen2.phase = 1;
                            MenuScreen2.phaseStartTime = System.currentTimeMillis();
                        }
                        else if (MenuScreen2.phase == 1) {
                            // Phase 1 starts the controller one update after the map load; a
                            // RegisterException is printed and loading continues.
                            try {
                                MoveController.getInstance().start((byte)1);
                            }
                            catch (RegisterException ex) {
                                ex.printStackTrace();
                            }
                            MenuScreen2.phase = 2;
                            MenuScreen2.phaseStartTime = System.currentTimeMillis();
                        }
                        else if (MenuScreen2.phase == 2) {
                            // Phase 2 writes the player faction (mode) and opponent faction
                            // (previousMode), the two side names, and loads the AI with the
                            // captured difficulty and map name.
                            GameState.getInstance().getDataStore().setInt(1, 3, GameState.mode);
                            GameState.getInstance().getDataStore().setInt(1, 4, GameState.previousMode);
                            GameState.getInstance().getDataStore().setObject(0, 1, TextTable.getText(69));
                            GameState.getInstance().getDataStore().setObject(0, 0, TextTable.getText(70));
                            MoveController.getInstance().session.skirmishAI.loadAI(MenuScreen2.pendingDifficulty, GameState.nameSideTwo);
                            // Loaded: the versus screen shows the countdown instead of the wait animation.
                            GameController.matchLoading = false;
                            MenuScreen2.phase = 3;
                            MenuScreen2.phaseStartTime = System.currentTimeMillis();
                        }
                        else if (MenuScreen2.phase <= 5) {
                            final long currentTimeMillis = System.currentTimeMillis();
                            if (currentTimeMillis - MenuScreen2.phaseStartTime >= 1000L) {
                                ++MenuScreen2.phase;
                                MenuScreen2.phaseStartTime = currentTimeMillis;
                            }
                        }
                        else if (MenuScreen2.phase == 6) {
                            // Phase 6 switches to state 13 to start the match.
                            MenuScreen2.resources.notifyHandler((byte)13);
                        }
                    }
                    break;
                }
                MenuScreen2.resources.tryExit(event);
                break;
            }
            case 25: {
                MenuScreen2.resources.setName("Controller.STATE_MENU_MESSAGE");
                if (MenuScreen2.resources.tryEnter(event)) {
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if (!MenuScreen2.resources.tryUpdate(event)) {
                    MenuScreen2.resources.tryExit(event);
                }
                break;
            }
            case 27: {
                MenuScreen2.resources.setName("Controller.STATE_MENU_OFFLINE");
                if (MenuScreen2.resources.tryEnter(event)) {
                    // Entering the offline menu resets the campaign row, the result type and the
                    // faction phase.
                    MenuScreen2.campaignIndex = 0;
                    GameController.resultType = 0;
                    MenuScreen2.selectionPhase = 0;
                    MenuScreen2.resources.setFlag((byte)0, true);
                    MenuScreen2.resources.setFlag((byte)4, true);
                    break;
                }
                if (!MenuScreen2.resources.tryUpdate(event) && MenuScreen2.resources.tryExit(event)) {
                    // Leaving the offline menu drops the campaign list so state 50 rebuilds it
                    // from the current progress.
                    MenuScreen2.campaignList = null;
                }
                break;
            }
            case 28: {
                MenuScreen2.resources.setName("Controller.STATE_MENU_OPTIONS");
                if (MenuScreen2.resources.tryEnter(event)) {
                    // Entry builds the sound label from the current setting without saving it.
                    this.setOptionsText(GameCanvas.soundEnabled, false);
                    break;
                }
                if (!MenuScreen2.resources.tryUpdate(event)) {
                    MenuScreen2.resources.tryExit(event);
                }
                break;
            }
            case 36: {
                MenuScreen2.resources.setName("Controller.STATE_MENU_RESULT");
                if (MenuScreen2.resources.tryEnter(event)) {
                    MenuScreen2.resources.setFlag((byte)0, true);
                    // Game state and GUI are reset before the statistics are read, so the data
                    // store values used below must survive resetAll; GameState.release on exit
                    // frees them.
                    GameStateController.resetAll();
                    GuiManager.reset();
                    final RegisterFile dataStore = GameState.getInstance().getDataStore();
                    // resultWon changes only when the match end value is nonzero; the player wins
                    // when the winner in register (3, 20) matches the active side, 1 or 2.
                    if (GameState.getMatchEnd() != 0) {
                        if (dataStore.getInt(3, 20) == 1 && GameState.getActiveSide() == 1) {
                            this.resultWon = true;
                        }
                        else if (dataStore.getInt(3, 20) == 2 && GameState.getActiveSide() == 2) {
                            this.resultWon = true;
                        }
                        else {
                            this.resultWon = false;
                        }
                    }
                    // Register (1, 19) is split into minutes and seconds: 135 gives 2 minutes 15
                    // seconds.
                    final int elapsed = dataStore.getInt(1, 19);
                    this.resultMinutes = elapsed / 60;
                    this.resultSeconds = elapsed % 60;
                    // Sides are 1 and 2 in GameState but 0 and 1 here; ownSide is the active side
                    // and otherSide the remaining one.
                    final int ownSide = GameState.getActiveSide() - 1;
                    final int otherSide = (ownSide == 0) ? 1 : 0;
                    this.resultHeaders = new String[] { GameState.getNameForSide(ownSide + 1), null, GameState.getNameForSide(otherSide + 1) };
                    // stats[row][column] keeps side 1 in column 0 and side 2 in column 1; each row
                    // reads a register pair, such as 17 and 18 for row 0.
                    final String[][] stats = new String[6][2];
                    stats[0][0] = String.valueOf(dataStore.getInt(1, 17));
                    stats[0][1] = String.valueOf(dataStore.getInt(1, 18));
                    stats[1][0] = String.valueOf(dataStore.getInt(1, 15));
                    stats[1][1] = String.valueOf(dataStore.getInt(1, 16));
                    stats[2][0] = String.valueOf(dataStore.getInt(1, 13));
                    stats[2][1] = String.valueOf(dataStore.getInt(1, 14));
                    stats[3][0] = String.valueOf(dataStore.getInt(1, 11));
                    stats[3][1] = String.valueOf(dataStore.getInt(1, 12));
                    // Without a GameState instance or config both percentages show "0%".
                    if (GameState.getInstance() != null && GameState.getInstance().getConfig() != null) {
                        if (TileAccess.readCellValue(GameState.getFaction(1), 0) > 0) {
                            // Percentage is register (1, 9) times 100 over the faction's cell
                            // value, in integer division: 37 of 50 gives "74%". A zero or negative
                            // base shows "0%", which also avoids dividing by zero.
                            final int percent = dataStore.getInt(1, 9) * 100 / TileAccess.readCellValue(GameState.getFaction(1), 0);
                            stats[4][0] = new StringBuffer().append(String.valueOf(percent)).append("%").toString();
                        }
                        else {
                            stats[4][0] = "0%";
                        }
                        if (TileAccess.readCellValue(GameState.getFaction(2), 0) > 0) {
                            final int percent = dataStore.getInt(1, 10) * 100 / TileAccess.readCellValue(GameState.getFaction(2), 0);
                            stats[4][1] = new StringBuffer().append(String.valueOf(percent)).append("%").toString();
                        }
                        else {
                            stats[4][1] = "0%";
                        }
                    }
                    else {
                        stats[4][0] = "0%";
                        stats[4][1] = "0%";
                    }
                    final int ownCount = dataStore.getInt(1, 7);
                    final int otherCount = dataStore.getInt(1, 8);
                    // Row 5 shows each count followed by " x".
                    final String s = "x";
                    stats[5][0] = String.valueOf(ownCount) + " " + s;
                    stats[5][1] = String.valueOf(otherCount) + " " + s;
                    this.resultRows = new Object[6][3];
                    final Image image = MenuScreen2.resources.loadImage("ui_result");
                    // Rows are reordered so the active side is always the left column: with active
                    // side 2, row 0 becomes {stats[0][1], image, stats[0][0]}.
                    this.resultRows[0] = new Object[] { stats[0][ownSide], image, stats[0][otherSide] };
                    this.resultRows[1] = new Object[] { stats[1][ownSide], image, stats[1][otherSide] };
                    this.resultRows[2] = new Object[] { stats[2][ownSide], image, stats[2][otherSide] };
                    this.resultRows[3] = new Object[] { stats[3][ownSide], image, stats[3][otherSide] };
                    this.resultRows[4] = new Object[] { stats[4][ownSide], image, stats[4][otherSide] };
                    this.resultRows[5] = new Object[] { stats[5][ownSide], image, stats[5][otherSide] };
                    break;
                }
                if (!MenuScreen2.resources.tryUpdate(event) && MenuScreen2.resources.tryExit(event)) {
                    // Leaving the result screen releases the GameState used to build the table.
                    GameState.release();
                }
                break;
            }
            case 37: {
                MenuScreen2.resources.setName("Controller.STATE_MENU_SINGLE_PLAYER");
                // On its first update this state switches to skirmish mode and opens the faction
                // screen.
                if (!MenuScreen2.resources.tryEnter(event)) {
                    if (MenuScreen2.resources.tryUpdate(event)) {
                        this.gameMode = 3;
                        MenuScreen2.resources.notifyHandler((byte)20);
                        break;
                    }
                    MenuScreen2.resources.tryExit(event);
                }
                break;
            }
            case 38: {
                MenuScreen2.resources.setName("Controller.STATE_MENU_EXIT");
                if (MenuScreen2.resources.tryEnter(event)) {
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if (!MenuScreen2.resources.tryUpdate(event)) {
                    MenuScreen2.resources.tryExit(event);
                }
                break;
            }
            case 42: {
                MenuScreen2.resources.setName("Controller.STATE_MENU_TUTORIAL");
                if (MenuScreen2.resources.tryEnter(event)) {
                    // Returning after a tutorial game (resultType 1) clears the game state, GUI
                    // and pending data.
                    if (GameController.resultType == 1) {
                        GameStateController.resetAll();
                        GuiManager.reset();
                        GameStateController.clearPending();
                    }
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if (!MenuScreen2.resources.tryUpdate(event)) {
                    MenuScreen2.resources.tryExit(event);
                }
                break;
            }
            case 45: {
                MenuScreen2.resources.setName("Controller.STATE_MENU_GOTO_URL");
                if (MenuScreen2.resources.tryEnter(event)) {
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if (!MenuScreen2.resources.tryUpdate(event)) {
                    MenuScreen2.resources.tryExit(event);
                }
                break;
            }
            case 47: {
                MenuScreen2.resources.setName("Controller.STATE_MENU_PRACTICE_LEVEL");
                if (MenuScreen2.resources.tryEnter(event)) {
                    // Skirmish offers three difficulties and campaigns two; handleKeys maps
                    // the rows to match.
                    if (this.gameMode == 3) {
                        this.practiceNames = new String[] { TextTable.getText(73), TextTable.getText(87), TextTable.getText(74) };
                    }
                    else {
                        this.practiceNames = new String[] { TextTable.getText(73), TextTable.getText(74) };
                    }
                    // The difficulty cursor starts at the first row each time.
                    this.practiceSelection[1] = 0;
                    this.practiceSelection[0] = 0;
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if (!MenuScreen2.resources.tryUpdate(event)) {
                    MenuScreen2.resources.tryExit(event);
                }
                break;
            }
            case 50: {
                MenuScreen2.resources.setName("Controller.STATE_MENU_CAMPAIGN");
                if (MenuScreen2.resources.tryEnter(event)) {
                    // resultType 2 marks campaign play.
                    GameController.resultType = 2;
                    // With no saved record the properties may raise the starting progress; a value
                    // that does not parse falls back to the current one. The values are then
                    // saved, so the next entry loads the record instead.
                    if (!loadCampaignProgress()) {
                        // no saved progress: the application properties may open campaigns and missions
                        int campaignProgress = MenuScreen2.campaignProgress;
                        // With the property "Open-Mission" set to 3, missionProgress becomes 3
                        // before saving.
                        int missionProgress = MenuScreen2.missionProgress;
                        final String openCampaign = ((javax.microedition.midlet.MIDlet)MIDlet.instance).getAppProperty("Open-Campaign");
                        if (openCampaign != null && !"".equals(openCampaign)) {
                            try {
                                campaignProgress = Integer.parseInt(openCampaign);
                            }
                            catch (Exception ex) {
                                campaignProgress = MenuScreen2.campaignProgress;
                            }
                        }
                        final String openMission = ((javax.microedition.midlet.MIDlet)MIDlet.instance).getAppProperty("Open-Mission");
                        if (openMission != null && !"".equals(openMission)) {
                            try {
                                missionProgress = Integer.parseInt(openMission);
                            }
                            catch (Exception ex) {
                                missionProgress = MenuScreen2.missionProgress;
                            }
                        }
                        saveCampaignProgress(campaignProgress, missionProgress);
                    }
                    // The list is built after progress is settled, as loadCampaignList computes
                    // the unlocked flags from it.
                    MenuScreen2.campaignList = this.loadCampaignList();
                    final Vector names = new Vector();
                    final Enumeration elements = MenuScreen2.campaignList.elements();
                    while (elements.hasMoreElements()) {
                        final SplashItem campaign = (SplashItem)elements.nextElement();
                        if (campaign.unlocked) {
                            names.addElement(campaign.name);
                        }
                    }
                    // campaignNames keeps only unlocked campaigns. A campaign is unlocked when
                    // index <= campaignProgress, and index counts up in file order, so the unlocked
                    // ones are always the leading entries of campaignList. An index into
                    // campaignNames is therefore also an index into campaignList, which case 50 of
                    // handleKeys relies on.
                    this.campaignNames = new String[names.size()];
                    for (int i = 0; i < names.size(); ++i) {
                        this.campaignNames[i] = (String)names.elementAt(i);
                    }
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if (MenuScreen2.resources.tryUpdate(event)) {
                    // A tutorial-type campaign has no list to show: the first update picks
                    // campaign 0 and opens its missions.
                    if (MenuScreen2.campaignType == 0) {
                        MenuScreen2.currentCampaign = (SplashItem)MenuScreen2.campaignList.elementAt(0);
                        this.campaignMode = true;
                        MenuScreen2.resources.notifyHandler((byte)51);
                    }
                    break;
                }
                MenuScreen2.resources.tryExit(event);
                break;
            }
            case 51: {
                MenuScreen2.resources.setName("Controller.STATE_MENU_MISSION");
                if (MenuScreen2.resources.tryEnter(event)) {
                    // The mission list starts at its first row.
                    this.missionIndex = 0;
                    // contentPage 6 makes the following state 17 act as the mission briefing.
                    MenuScreen2.contentPage = 6;
                    final Vector names = new Vector();
                    final Enumeration elements = MenuScreen2.currentCampaign.missions.elements();
                    while (elements.hasMoreElements()) {
                        final MissionEntry missionEntry = (MissionEntry)elements.nextElement();
                        if (missionEntry.unlocked) {
                            names.addElement(missionEntry.name);
                        }
                    }
                    // Unlocked missions also form a leading run: all of them in an earlier
                    // campaign, index <= missionProgress in the current one, and none in a later
                    // one, because later campaigns are never unlocked. So missionIndex names the
                    // same entry in currentCampaign.missions that startCampaignMission reads.
                    this.missionNames = new String[names.size()];
                    for (int i = 0; i < names.size(); ++i) {
                        this.missionNames[i] = (String)names.elementAt(i);
                    }
                    MenuScreen2.resources.setFlag((byte)0, true);
                    break;
                }
                if (!MenuScreen2.resources.tryUpdate(event)) {
                    MenuScreen2.resources.tryExit(event);
                }
                break;
            }
            default: {
                break;
            }
        }
        return !MenuScreen2.resources.active;
    }
    
    /**
     * Builds the single options row from text 29 plus text 30 or 31 for the sound state, requests
     * a redraw and, when asked, saves the options record.
     */
    private void setOptionsText(final boolean soundOn, final boolean save) {
        final String label = String.valueOf(TextTable.getText(29)) + " " + (soundOn ? TextTable.getText(30) : TextTable.getText(31));
        this.optionLabels = new String[] { label };
        MenuScreen2.resources.setFlag((byte)0, true);
        if (save) {
            saveOptions();
        }
    }
    
    /**
     * Stores the ready, sound and expanded flags as three booleans in one record of the "options"
     * store, creating the store if needed. The first existing record is overwritten, or a record
     * is added to an empty store. Errors are printed and not passed on, and a reader must read the
     * flags in this order.
     */
    public static void saveOptions() {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeBoolean(GameCanvas.ready);
            dataOutputStream.writeBoolean(GameCanvas.soundEnabled);
            dataOutputStream.writeBoolean(CommandCenter.expanded);
            final RecordStore openRecordStore = RecordStore.openRecordStore("options", true);
            // A null filter and comparator enumerate every record; only the first one is updated.
            final RecordEnumeration enumerateRecords = openRecordStore.enumerateRecords(null, null, false);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            if (enumerateRecords.hasNextElement()) {
                openRecordStore.setRecord(enumerateRecords.nextRecordId(), byteArray, 0, byteArray.length);
            }
            else {
                openRecordStore.addRecord(byteArray, 0, byteArray.length);
            }
            // The enumeration is destroyed and the store closed on success; an exception skips
            // both.
            enumerateRecords.destroy();
            openRecordStore.closeRecordStore();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        catch (RecordStoreFullException ex) {
            ex.printStackTrace();
        }
        catch (RecordStoreNotFoundException ex) {
            ex.printStackTrace();
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Advances the frame on every second call and requests a redraw then: calls 2, 4, 6 and 8 give
     * frames 1, 2, 3 and 0.
     */
    public static void advanceAnimation() {
        if (++MenuScreen2.animTick >= 2) {
            MenuScreen2.animFrame = ++MenuScreen2.animFrame % 4;
            MenuScreen2.resources.setFlag((byte)0, true);
            MenuScreen2.animTick = 0;
        }
    }
    
    /**
     * Splits a line on ',' characters and drops empty tokens without trimming: "a,,b," gives ["a",
     * "b"]. A null line returns null and an empty one the shared empty array.
     */
    private static String[] splitCsv(final String line, final char separator) {
        if (line == null) {
            return null;
        }
        final int length = line.length();
        if (length == 0) {
            return MenuScreen2.emptyStrings;
        }
        final Vector<String> tokens = new Vector<String>();
        int start = 0;
        boolean inToken = false;
        int pos = 0;
        while (pos < length) {
            if (line.charAt(pos) == ',') {
                if (inToken) {
                    tokens.addElement(line.substring(start, pos));
                    inToken = false;
                }
                start = ++pos;
            }
            else {
                inToken = true;
                ++pos;
            }
        }
        if (inToken) {
            tokens.addElement(line.substring(start, pos));
        }
        final String[] result = new String[tokens.size()];
        for (int i = 0; i < tokens.size(); ++i) {
            result[i] = tokens.elementAt(i);
        }
        return result;
    }
    
    /**
     * Stores the text and the follow-up state, then opens the message state 25, which switches to
     * that state when dismissed.
     */
    public static void showMessage(final String messageText, final int messageCode) {
        MenuScreen2.messageText = messageText;
        MenuScreen2.messageCode = messageCode;
        MenuScreen2.resources.notifyHandler((byte)25);
    }
    
    // each entry: [0] preview image, [1] map name, [2..4] description texts
    private static Object[][] loadMapSummaries(final byte[] data) throws IOException {
        // Layout: a count read as a signed byte, then for each map four readUTF strings (name and
        // three texts) and an int length followed by that many image bytes. The name goes to
        // column 1, the texts to 2 to 4 and the decoded image to 0.
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
        final byte count = dataInputStream.readByte();
        final Object[][] summaries = new Object[count][5];
        for (int i = 0; i < count; ++i) {
            summaries[i][1] = dataInputStream.readUTF();
            summaries[i][2] = dataInputStream.readUTF();
            summaries[i][3] = dataInputStream.readUTF();
            summaries[i][4] = dataInputStream.readUTF();
            final int imageLength = dataInputStream.readInt();
            final byte[] imageData = new byte[imageLength];
            dataInputStream.read(imageData);
            summaries[i][0] = Image.createImage(imageData, 0, imageLength);
        }
        return summaries;
    }
    
    /**
     * Linear search of mapList by name in column 1; returns the first matching row or null.
     * mapList must be non-null, as its length is read first.
     */
    public static Object[] findMapByName(final String name) {
        for (int i = 0; i < MenuScreen2.mapList.length; ++i) {
            if (name.equals(MenuScreen2.mapList[i][1])) {
                return MenuScreen2.mapList[i];
            }
        }
        return null;
    }
    
    // style letters: I image section, O/Y/R/G/B/W colour, b/i/u font style
    protected final Font applyTextStyle(final Graphics graphics, final String styleLetters) {
        // Colour letters are tested in the order O, Y, R, G, B, W and the first one found sets the
        // colour; with none the graphics colour is left unchanged.
        Object font = null;
        this.imageSection = false;
        if (styleLetters.indexOf(73) != -1) {
            this.imageSection = true;
        }
        if (styleLetters.indexOf(79) != -1) {
            graphics.setColor(-26368);
        }
        else if (styleLetters.indexOf(89) != -1) {
            graphics.setColor(-4523);
        }
        else if (styleLetters.indexOf(82) != -1) {
            graphics.setColor(-52429);
        }
        else if (styleLetters.indexOf(71) != -1) {
            graphics.setColor(-16711817);
        }
        else if (styleLetters.indexOf(66) != -1) {
            graphics.setColor(-16776961);
        }
        else if (styleLetters.indexOf(87) != -1) {
            graphics.setColor(-1);
        }
        // Bold, italic and underline combine by OR: "bi" gives STYLE_BOLD | STYLE_ITALIC. The font
        // is a small monospace face taken from fontCache or created once for that style.
        int style = Font.STYLE_PLAIN;
        if (styleLetters.indexOf(98) != -1) {
            style = Font.STYLE_BOLD;
        }
        if (styleLetters.indexOf(105) != -1) {
            style |= Font.STYLE_ITALIC;
        }
        if (styleLetters.indexOf(117) != -1) {
            style |= Font.STYLE_UNDERLINED;
        }
        if ((font = this.fontCache.get(new Integer(style))) == null) {
            font = Font.getFont(Font.FACE_MONOSPACE, style, Font.SIZE_SMALL);
            this.fontCache.put(new Integer(style), font);
        }
        return (Font)font;
    }
    
    /**
     * Progress only moves forward: a lower campaign, or the same campaign with a lower mission,
     * returns at once without writing. With saved (1, 3), (1, 2) is ignored, (1, 3) is rewritten
     * and (2, 0) replaces it. The record holds two ints, and the method returns true in every
     * case, including after a printed storage error.
     */
    public static boolean saveCampaignProgress(final int campaign, final int mission) {
        if (campaign < MenuScreen2.campaignProgress) {
            return true;
        }
        if (campaign == MenuScreen2.campaignProgress && mission < MenuScreen2.missionProgress) {
            return true;
        }
        MenuScreen2.campaignProgress = campaign;
        MenuScreen2.missionProgress = mission;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
        try {
            dataOutputStream.writeInt(MenuScreen2.campaignProgress);
            dataOutputStream.writeInt(MenuScreen2.missionProgress);
            final RecordStore openRecordStore = RecordStore.openRecordStore("campaign", true);
            final RecordEnumeration enumerateRecords = openRecordStore.enumerateRecords(null, null, false);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            if (enumerateRecords.hasNextElement()) {
                openRecordStore.setRecord(enumerateRecords.nextRecordId(), byteArray, 0, byteArray.length);
            }
            else {
                openRecordStore.addRecord(byteArray, 0, byteArray.length);
            }
            enumerateRecords.destroy();
            openRecordStore.closeRecordStore();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        catch (RecordStoreFullException ex) {
            ex.printStackTrace();
        }
        catch (RecordStoreNotFoundException ex) {
            ex.printStackTrace();
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        return true;
    }
    
    /**
     * Reads campaign and mission progress from the first record of the "campaign" store, creating
     * the store if missing. Returns true only when a record existed and both ints were read; an
     * empty store or any error returns false and leaves the fields unchanged.
     */
    private static boolean loadCampaignProgress() {
        try {
            final RecordStore openRecordStore;
            RecordEnumeration enumerateRecords;
            if ((enumerateRecords = (openRecordStore = RecordStore.openRecordStore("campaign", true)).enumerateRecords(null, null, false)).hasNextElement()) {
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(enumerateRecords.nextRecord());
                final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                MenuScreen2.campaignProgress = dataInputStream.readInt();
                MenuScreen2.missionProgress = dataInputStream.readInt();
                enumerateRecords.destroy();
                openRecordStore.closeRecordStore();
                return true;
            }
            enumerateRecords.destroy();
            openRecordStore.closeRecordStore();
        }
        catch (RecordStoreFullException ex) {
            ex.printStackTrace();
        }
        catch (RecordStoreNotFoundException ex) {
            ex.printStackTrace();
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return false;
    }
    
    /**
     * Splits on every occurrence of the delimiter and trims each piece, keeping empty pieces:
     * "a\r\n\r\nb" gives ["a", "", "b"]. A trailing delimiter adds an empty last piece, and the
     * result always holds at least one element.
     */
    private static Vector splitByDelimiter(final String text, final String delimiter) {
        final Vector<String> pieces = new Vector<String>();
        int start = 0;
        final int length = delimiter.length();
        int index;
        while ((index = text.indexOf(delimiter, start)) > -1) {
            final String piece = text.substring(start, index).trim();
            start = index + length;
            pieces.addElement(piece);
        }
        pieces.addElement(text.substring(start).trim());
        return pieces;
    }
    
    // index file lines: "campaign = name" starts a campaign, "mission = name" a mission, further keys describe the last mission
    private Vector loadCampaignList() {
        // The index file is chosen by campaignType and split into CRLF-separated lines; blank
        // lines and lines starting with "//" are skipped below.
        final byte[] data = (MenuScreen2.campaignType == 0) ? readResource("/res/tutorial/index.txt") : readResource("/res/campaign/index.txt");
        final Vector lines = splitByDelimiter(new String(data), "\r\n");
        final Vector campaigns = new Vector();
        SplashItem campaign = null;
        MissionEntry mission = null;
        int campaignCount = 0;
        int missionCount = 0;
        final Enumeration elements = lines.elements();
        while (elements.hasMoreElements()) {
            final String line = (String)elements.nextElement();
            if (line.length() != 0 && !line.startsWith("//")) {
                // Keys are matched by prefix, and the value is everything after the first '=' ('='
                // is code 61) with whitespace trimmed; a line without '=' yields the whole line.
                if (line.startsWith("campaign")) {
                    campaign = new SplashItem(this);
                    campaign.index = campaignCount;
                    // index is the campaign's position in the file. A campaign is listed when it
                    // does not lie beyond the saved progress.
                    campaign.unlocked = (campaign.index <= MenuScreen2.campaignProgress);
                    ++campaignCount;
                    // Mission numbering restarts at 0 for each campaign.
                    missionCount = 0;
                    campaign.name = line.substring(line.indexOf(61) + 1).trim();
                    campaigns.addElement(campaign);
                    continue;
                }
                if (line.startsWith("mission")) {
                    mission = new MissionEntry(this);
                    // A mission belongs to the most recent campaign line. With progress (1, 2),
                    // campaign 0 has every mission unlocked, campaign 1 missions 0 to 2, and
                    // campaign 2 none.
                    campaign.missions.addElement(mission);
                    mission.index = missionCount;
                    if (MenuScreen2.campaignProgress > campaign.index) {
                        mission.unlocked = true;
                    }
                    else if (MenuScreen2.campaignProgress == campaign.index) {
                        mission.unlocked = (mission.index <= MenuScreen2.missionProgress);
                    }
                    else if (campaign.unlocked && mission.index == 0) {
                        mission.unlocked = true;
                    }
                    ++missionCount;
                    // campaign.missionCount ends as the number of its missions, so missionCount -
                    // 1 is the index of its last mission.
                    campaign.missionCount = missionCount;
                    mission.name = line.substring(line.indexOf(61) + 1).trim();
                    continue;
                }
                // Detail keys apply to the most recent mission; the two-character sequences \r and
                // \n in the file are turned into real line breaks.
                if (line.startsWith("end.text")) {
                    mission.endText = replaceAll(line.substring(line.indexOf(61) + 1).trim(), "\\r", "\r");
                    mission.endText = replaceAll(mission.endText, "\\n", "\n");
                }
                else if (line.startsWith("begin.text")) {
                    mission.beginText = replaceAll(line.substring(line.indexOf(61) + 1).trim(), "\\r", "\r");
                    mission.beginText = replaceAll(mission.beginText, "\\n", "\n");
                }
                else if (line.startsWith("easy.map")) {
                    mission.easyMap = line.substring(line.indexOf(61) + 1).trim();
                }
                else if (line.startsWith("easy.script")) {
                    mission.easyScript = line.substring(line.indexOf(61) + 1).trim();
                }
                if (line.startsWith("hard.map")) {
                    mission.hardMap = line.substring(line.indexOf(61) + 1).trim();
                }
                else if (line.startsWith("hard.script")) {
                    mission.hardScript = line.substring(line.indexOf(61) + 1).trim();
                }
                else if (line.startsWith("faction.1")) {
                    mission.faction1 = Integer.parseInt(line.substring(line.indexOf(61) + 1).trim());
                }
                else if (line.startsWith("faction.2")) {
                    mission.faction2 = Integer.parseInt(line.substring(line.indexOf(61) + 1).trim());
                }
                else if (line.startsWith("faction.briefing")) {
                    line.substring(line.indexOf(61) + 1).trim();
                }
                else if (line.startsWith("faction.epilogue")) {
                    line.substring(line.indexOf(61) + 1).trim();
                }
                else if (line.startsWith("faction.name")) {
                    mission.factionName = line.substring(line.indexOf(61) + 1).trim();
                }
            }
        }
        return campaigns;
    }
    
    /**
     * Parses /res/config.txt in sections opened by '#' header lines. The campaign section takes
     * its number from campaignType, so it is read as section 1 while campaignType is still 1;
     * there "campaign" keeps campaign mode and any other line sets type 0. Splash lines are split
     * on commas into SplashScreen.slides, and faction lines collected in order.
     */
    public static void loadConfig() {
        final byte[] data = readResource("/res/config.txt");
        final Vector lines = splitByDelimiter(new String(data), "\r\n");
        final Enumeration elements = lines.elements();
        int section = 0;
        final Vector factions = new Vector();
        while (elements.hasMoreElements()) {
            final String line = (String)elements.nextElement();
            if (line.length() != 0 && !line.startsWith("//")) {
                if (line.startsWith("#campaign_tutorial")) {
                    section = MenuScreen2.campaignType;
                    continue;
                }
                if (line.startsWith("#splash")) {
                    section = 2;
                    continue;
                }
                if (line.startsWith("#faction_name")) {
                    section = 3;
                    continue;
                }
                switch (section) {
                    case 1: {
                        if ("campaign".equals(line)) {
                            MenuScreen2.campaignType = MenuScreen2.campaignOn;
                            break;
                        }
                        MenuScreen2.campaignType = 0;
                        break;
                    }
                    case 2: {
                        final String[] csv = splitCsv(line, ',');
                        SplashScreen.slides.addElement(csv);
                        break;
                    }
                    case 3: {
                        factions.addElement(line);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // factionNames is rebuilt from all collected names after each content line, so
                // after the last line it holds every faction in file order.
                MenuScreen2.factionNames = new String[factions.size()];
                final Enumeration names = factions.elements();
                int n = 0;
                while (names.hasMoreElements()) {
                    MenuScreen2.factionNames[n++] = (String)names.nextElement();
                }
            }
        }
    }
    
    /**
     * Opens the briefing for a mission of currentCampaign. index -1 means "after currentMission":
     * in a reached campaign it moves to the next mission when one exists, and in a campaign beyond
     * the progress it uses missionProgress. With mission 1 of 4 current, mission 2's briefing
     * opens.
     */
    public static void startCampaignMission(final boolean reset, int index) {
        if (index == -1) {
            if (MenuScreen2.currentCampaign.index <= MenuScreen2.campaignProgress) {
                index = MenuScreen2.currentMission.index;
                if (MenuScreen2.currentCampaign.index <= MenuScreen2.campaignProgress && MenuScreen2.currentCampaign.missions.size() > index + 1) {
                    MenuScreen2.currentMission = (MissionEntry)MenuScreen2.currentCampaign.missions.elementAt(index + 1);
                    ++index;
                }
                // An index past the campaign's missions returns to the campaign list and clears
                // the game state instead of opening a briefing.
                if (index >= MenuScreen2.currentCampaign.missionCount) {
                    MenuScreen2.resources.notifyHandler((byte)50);
                    GameStateController.resetAll();
                    GuiManager.reset();
                    GameStateController.clearPending();
                    return;
                }
            }
            else {
                index = MenuScreen2.missionProgress;
            }
        }
        if (index >= MenuScreen2.currentCampaign.missionCount) {
            MenuScreen2.resources.notifyHandler((byte)50);
            GameStateController.resetAll();
            GuiManager.reset();
            GameStateController.clearPending();
            return;
        }
        // The chosen mission becomes current, so the briefing and startSelectedMission read its
        // files and factions.
        MenuScreen2.currentMission = (MissionEntry)MenuScreen2.currentCampaign.missions.elementAt(index);
        // contentPage 6 with helpText set to the begin text makes state 17 show the briefing and
        // then start the mission through startSelectedMission.
        MenuScreen2.contentPage = 6;
        MenuScreen2.helpText = MenuScreen2.currentMission.beginText;
        MenuScreen2.resources.notifyHandler((byte)17);
        // The previous game's state is cleared only when asked, after the switch to state 17 has
        // been requested.
        if (reset) {
            GameStateController.resetAll();
            GuiManager.reset();
            GameStateController.clearPending();
        }
        // resultType 2 marks the coming game as campaign play.
        GameController.resultType = 2;
    }
    
    /**
     * Replaces each non-overlapping occurrence of target, scanning left to right: "a\\nb" with
     * target "\\n" and replacement "\n" gives a, a line break, then b. target must not be empty,
     * as an empty one would match at the same position forever.
     */
    private static String replaceAll(final String text, final String target, final String replacement) {
        int start = 0;
        final StringBuffer sb = new StringBuffer();
        final int length = target.length();
        int index;
        while ((index = text.indexOf(target, start)) > -1) {
            sb.append(text.substring(start, index));
            sb.append(replacement);
            start = index + length;
        }
        sb.append(text.substring(start));
        return sb.toString();
    }
    
    /**
     * Reads a class-path resource fully in 512-byte chunks into a growing buffer, stopping when
     * read returns 0 or -1; returns null if an IOException occurs. The path is resolved through
     * the engine's class, and these callers pass absolute paths.
     */
    public static byte[] readResource(final String path) {
        try {
            final InputStream resourceAsStream = ((ScreenManager)GameCanvas.engine).getClass().getResourceAsStream(path);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
            final byte[] buffer = new byte[512];
            int read;
            while ((read = resourceAsStream.read(buffer)) > 0) {
                byteArrayOutputStream.write(buffer, 0, read);
            }
            resourceAsStream.close();
            return byteArrayOutputStream.toByteArray();
        }
        catch (IOException ex) {
            return null;
        }
    }
    
    /**
     * Entering the game state 13 in play mode 1 clears GameStateController.busy; every entry then
     * raises flags 0 and 4, repaints, and restarts music if soundPlaying is set.
     */
    public final void onEnter(final byte state) {
        if (state == 13 && MoveController.playMode == 1) {
            GameStateController.busy = false;
        }
        MenuScreen2.resources.setFlag((byte)0, true);
        MenuScreen2.resources.setFlag((byte)4, true);
        MIDlet.canvas.repaint();
        if (GameCanvas.soundPlaying) {
            GameCanvas.playSound("bg.mid", 99);
        }
    }
    
    /**
     * Leaving any state stops sound and clears soundPlaying, so onEnter restarts music only once
     * soundPlaying has been set again.
     */
    public void onExit(final byte state) {
        // Mirrors onEnter: leaving state 13 in play mode 1 sets busy again.
        if (state == 13 && MoveController.playMode == 1) {
            GameStateController.busy = true;
        }
        GameCanvas.stopSounds();
        GameCanvas.soundPlaying = false;
    }
    
    public abstract boolean paintItem(final Graphics graphics, final byte layer, final byte state);
}
