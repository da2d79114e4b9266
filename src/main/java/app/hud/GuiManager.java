package app.hud;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import actor.Actor;
import actor.MapView;
import app.game.GameController;
import core.TextRenderer;

public final class GuiManager {

    private static GuiManager instance;
    /** Holds all widgets added so far */
    public Vector guiComponents;
    /** HUD Panel */
    public Panel hud;
    /** The HUD's commands bar - it is a reference to the Action Bar */
    public CommandCenter commandBar;
    /** The minimap */
    private MiniMap minimap;
    /** HUD events*/
    public EventQueue events;
    /** current menu system module loaded  */
    public ScriptRunner menu;
    /*
     * Delegate key press events to current active component
     */
    Widget activeComponent;
    /** The previous active component */
    private Widget previousComponent;
    /** initialization stage counter */
    private static int initStep = 0;
    /** display properties */
    public static final int screenHeight = TextRenderer.screenHeight;
    public static final int screenWidth = TextRenderer.screenWidth;
    private static int logLevel = 2;

    /**
     * return singleton
     * @return
     */
    public static GuiManager getInstance() {
        return GuiManager.instance;
    }

    /**
     * Page-based initialization of all HUD components.
     * @return true once every component is initialized
     */
    public static boolean initNextStep() {
        // Advances at most one stage per call, and only when that stage's loader reports it is
        // finished, so call this once per frame until it returns true. The minimap stage alone
        // needs eleven calls.
        switch (initStep) {  
            case 0: // init Panel
                if (Panel.loadAssets()) {
                    initStep++;
                    TextRenderer.log("## HUD initialized");
                }
                break;
            case 1: // init CommandBar
                if (CommandCenter.loadAssets()) {
                    initStep++;
                    TextRenderer.log("## Command Bar initialized");
                }
                break;
            case 2: // init MiniMap
                if (MiniMap.updateLayout()) {
                    TextRenderer.log("## Minimap initialized");
                    initStep++;
                }
                break;
            case 3: // init EventQueue
                if (EventQueue.loadAssets()) {
                    TextRenderer.log("## Events initialized");
                    // initStep is not advanced here, so further calls ask EventQueue again.
                    return true; // initialization is finished
                }
                break;
        }
        return false;
    }

    public GuiManager() {
        instance = this;
        // Holds all widgets added so far
        guiComponents = new Vector();
    }

    /**
     * Creates only the widgets that are null, so after reset() this rebuilds them all. The order
     * of addComponent is the paint order: hud first, menu last and on top.
     */
    public void init() {
        if (guiComponents != null) {
            // create HUD on demand
            if (hud == null) {
                hud = Panel.create();
                addComponent(hud);
            }
            // create command bar on demand
            if (commandBar == null) {
               commandBar = new CommandCenter(new int[10],
                        CommandCenter.cmdKeys,
                        CommandCenter.subPanels);
                addComponent(commandBar);
            }

            // create minimap on demand
            if (minimap == null) {
                // Needs the MapView instance to exist before the minimap is created.
                minimap = new MiniMap(MapView.getInstance());
                addComponent(minimap);
            }

            // create events widget on demand
            if (events == null) {
                events = new EventQueue();
                addComponent(events);
            }
            // create ScriptRunner for menu on demand
            if (menu == null) {
                menu = new ScriptRunner();
                addComponent(menu);
            }
        }
    }

    // INTERFACE --------------------------------------------------------------
    // 
    /*
     * paint GUI components
     */
    public void paint(Graphics g) {
        // draw glue widgets
        for (int i = 0; i < guiComponents.size(); ++i) {
            // Painted in insertion order, so later widgets draw over earlier ones.
            Widget widget = (Widget) guiComponents.elementAt(i);
            widget.draw(g);
        }
    }

    /**
     * add component to display to user
     * @param component
     */
    public void addComponent(Widget component) {
        // Adding the same widget again is ignored, so it is never painted or updated twice.
        if (guiComponents.contains(component) != true) { // is new?
            guiComponents.addElement(component);
        }
        GuiManager.log(3, "guiComponents.size(): " + guiComponents.size());
    }

    /**
     * The current focused component
     */
    public void setActiveComponent(Widget component) {
        // Clearing focus with null keeps the remembered previous component. Only one level of
        // history is kept.
        if (component != null) {
            previousComponent = activeComponent;
        }
        activeComponent = component;
        GuiManager.log(4, "activeGuiComponent: " + activeComponent);
    }

    /**
     * This method is used to ensure that a module will return the active
     * component to the previously active component after it is done.
     * 
     * The first component on the composed menu doesn't have a link to the
     * active component. So to avoid clashes between the Game and the Menu 
     * systems, each menu item must ensure the active component is returned
     * to the caller. This method takes care of that.
     */
    public void restorePreviousComponent() {
        // previousComponent is left unchanged, so calling this twice restores the same component.
        activeComponent = previousComponent;
    }

    /**
     * Delegate action keys to the active widget.
     */
    public final boolean delegateKey(int keyEvent) {
        GuiManager.log(4, "delegateKeys keyEvent:" + keyEvent);
        boolean handled = false;
        // give the key/action to the active component first
        if (activeComponent != null) {
            GuiManager.log(5, "activeGuiComponent:" + activeComponent);
            handled = activeComponent.isActive(keyEvent);
        }
        return handled;
    }

    /**
     * Remove all GUI (Elements) Components
     * {@link GameController}
     */
    public final void clearComponents() {
        guiComponents.removeAllElements();
    }

    /**
     * Update state of all main containers (compo[0]... compo[n])
     */
    public final void updateComponents() {
        // don't update anything when game is paused
        if (GameController.paused == true) {
            return;
        }
        for (int i = 0; i < guiComponents.size(); ++i) {
            Widget widget = (Widget) guiComponents.elementAt(i);
            widget.updateTiming();
        }
    }

    /**
     * Activate Action Bar for a command selection.
     * 
     * @param listener method binding
     */
    public void activateCommand(EventListener listener) {
        // there's only one Action Bar. let's deactivate any active
        // component before activating commands.
        if (activeComponent != null && activeComponent != commandBar) {
            activeComponent.dispose();
        }

        // activate commands
        if (commandBar != null) {
            setActiveComponent(commandBar);
            commandBar.init();
        }

        // wild command binding
        if (listener != null && commandBar != null) {
            commandBar.addListener(listener);
        }
    }

    public void setCommands(int[] cmds, String[] commandIconName, Widget[] panels, int count) {
        if (commandBar != null) {
            commandBar.clearCommands();

            // The arrays are stored by reference, not copied, so later changes by the caller show
            // up in the bar.
            commandBar.slots = cmds;
            commandBar.iconNames = commandIconName;
            commandBar.children = panels;

            commandBar.refreshIcons();
        }
    }

    /** Remove all commands from Action Bar */
    public void clearCommands() {
        if (commandBar != null) {
            commandBar.dispose();
        }
    }

    public void showCustom(int kind, int x, int y, int unitIndex, int unitID) {
        EventQueue.enqueue(kind, x, y, unitIndex, unitID);
    }

    /**
     * Shows the minimap.
     */
    public void showMinimap() {
        // there's only one widget. let's deactivate any active
        // component before activating this.
        if (activeComponent != null && activeComponent != minimap) {
            activeComponent.dispose();
        }

        if (minimap != null) {
            // Focus is set before init, so MiniMap.init skips its own setActiveComponent call. The
            // map view is enabled here and disabled again by MiniMap.dispose.
            setActiveComponent(minimap);
            MapView.getInstance().setOverviewOpen(true);
            minimap.init();
        }

    }

    public void hideMinimap() {
        // Acts only when the minimap has focus, so it cannot undo a restore made by another
        // widget.
        if (minimap != null && activeComponent == minimap) {
            minimap.dispose();
        }
    }

    public void setModel(Actor actor) {
        if (hud != null) {
            hud.setModel(actor);
        }
    }

    public Actor getModel() {
        if (hud != null) {
            return hud.getModel();
        }
        return null;
    }

    public void setItems(Vector items, boolean isGroup) {
        if (hud != null) {
            hud.setItems(items, isGroup);
        }

    }

    public void setGroups(int index, Vector[] items) {
        if (hud != null) {
            hud.setGroups(index, items);
        }
    }

    public void refreshHud() {
        if (hud != null) {
            hud.refresh();
        }
    }

    public static void reset() {
        // Needs a GuiManager to have been constructed, because gui is dereferenced without a
        // check.
        final GuiManager gui = GuiManager.getInstance();
        gui.guiComponents.removeAllElements();
        gui.activeComponent = null;
        gui.previousComponent = null;

        /* mark HUD to be recreated at init() */
        if (gui.hud != null) {
            gui.hud.unload();
            gui.hud = null;
        }

        /* mark CommandBar to be recreated at init() */
        if (gui.commandBar != null) {
            gui.commandBar.unload();
            gui.commandBar = null;
        }

        if (gui.minimap != null) {
            gui.minimap = null;
        }

        if (gui.events != null) {
            gui.events.releaseQueues();
            gui.events = null;
        }

        if (gui.menu != null) {
            ScriptRunner.resetState();
            gui.menu = null;
        }

        // Rewinds every staged loader so that the next initNextStep sequence starts again from
        // stage 0.
        Panel.loadStage = 0;
        CommandCenter.resetLoadStage();
        MiniMap.resetUpdateStep();
        EventQueue.resetLoadStage();
        GuiManager.initStep = 0;
    }

    public static void log(final int level, final String message) {
        // With logLevel 2, messages at levels 3 and above are dropped, including all minimap and
        // focus traces.
        if (level <= logLevel) {
            TextRenderer.log(message);
        }
    }
}
