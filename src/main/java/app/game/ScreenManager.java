/*
 * Routes the engine's state ids to screen modules and caches images. update registers four colour
 * tags with TextRenderer and then enters state 0 through notifyHandler. notifyHandler maps each
 * state id to one of four modules, creating each lazily and caching it in the inherited attributes
 * table. It then hands that module to setTransition as a KeyMatcher and to setListener as a
 * StateListener. loadImage, evictImage and reloadImage keep a Hashtable of Images keyed by the
 * caller's name, resolving names to .png resources under /res.
 */
package app.game;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import core.GameCanvas;
import core.KeyMatcher;
import core.GameState;
import core.TextRenderer;
import core.StateListener;

/**
 * attributes, setTransition, setListener and resetItems are not declared here, so they come from
 * core.GameState, which is a different class from actor.GameState.
 */
public final class ScreenManager extends GameState 
{
    /**
     * Keyed by the name the caller passed, not the resolved path, so "logo" and "/res/logo.png"
     * are cached as two separate entries.
     */
    public Hashtable	images;
    /**
     * Working field shared by loadImage and reloadImage; each call overwrites it.
     */
    private Image	img;
    public ScreenManager()
    {
            images = new Hashtable();
    }

    /**
     * Registers the colour tags, then enters state 0, which maps to the splash module.
     * GameCanvas.engine must be a ScreenManager or the cast throws.
     */
    protected final void update()
    {
            resetItems(6);
            Integer cleanWhite = TextRenderer.makeColor(0, 0, 16777215);
            Integer cream = TextRenderer.makeColor(0, 0, -820);
            Integer red = TextRenderer.makeColor(0, 0, -52429);
            Integer yellow = TextRenderer.makeColor(0, 0, -4523);
            TextRenderer.defaultTagName = "<1w>";
            TextRenderer.getInstance().registerTag("<1w>", cleanWhite);
            TextRenderer.getInstance().registerTag("<1b>", cream);
            TextRenderer.getInstance().registerTag("<1r>", red);
            TextRenderer.getInstance().registerTag("<1y>", yellow);
            ((ScreenManager)GameCanvas.engine).notifyHandler((byte)0);
    }

    /**
     * Maps a state id to its screen module and activates it. Synchronized so two calls on this
     * manager cannot interleave between setTransition and setListener.
     */
    public final synchronized void notifyHandler(byte stateId)
    {
            // Cleared for ids with no mapping, so the second switch is skipped and neither
            // setTransition nor setListener is called for them.
            boolean valid = true;
            // The first switch binds the state to a KeyMatcher through setTransition. Each
            // module is created once and cached in attributes under a fixed key, so both switches
            // get the same instance for a key. That instance must implement both KeyMatcher
            // and StateListener, or a cast throws.
            switch (stateId)
            {
                    case 0:
                    {
                            KeyMatcher view = (KeyMatcher)attributes.get("ModuleSplash");
                            if (view == null)
                            {
                                    view = new SplashScreen();
                                    attributes.put("ModuleSplash", view);
                            }
                            setTransition(stateId, view);
                            break;
                    }

                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 29:
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 34:
                    {
                            // The loading states share one GameStateController, but only as their
                            // transition target. The second switch gives these states the menu
                            // module as listener, so this module is never installed as a listener.
                            KeyMatcher view = (KeyMatcher)attributes.get("ModuleGameLoading");
                            if (view == null)
                            {
                                    view = new GameStateController();
                                    attributes.put("ModuleGameLoading", view);
                            }
                            setTransition(stateId, view);
                            break;
                    }

                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 41:
                    case 42:
                    case 44:
                    case 45:
                    case 47:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    {
                            // One cached MenuScreen is bound to every id in this group.
                            KeyMatcher view = (KeyMatcher)attributes.get("ModuleMenu176x220");
                            if (view == null)
                            {
                                    view = new MenuScreen();
                                    attributes.put("ModuleMenu176x220", view);
                            }
                            setTransition(stateId, view);
                            break;
                    }

                    // State 3 binds the GameController here but the MenuScreen as its listener
                    // below. The other ids in this group use the GameController for both roles.
                    case 3:
                    case 5:
                    case 6:
                    case 7:
                    case 39:
                    case 40:
                    case 43:
                    case 46:
                    case 52:
                    {
                            KeyMatcher view = (KeyMatcher)attributes.get("ModuleGame");
                            if (view == null)
                            {
                                    view = new GameController();
                                    attributes.put("ModuleGame", view);
                            }
                            setTransition(stateId,  view);
                            break;
                    }

                    // 1, 2 and 4 are listed with default, so they, like any unlisted id, only log
                    // a message.
                    case 1:
                    case 2:
                    case 4:
                    default:
                            valid = false;
                            TextRenderer.log("No mapping exists for this State Object");
                        break;
            }
            // The second switch picks the StateListener separately from the transition target. Loading
            // states 8 to 14 and 29 to 34, and state 3, get the menu view.
            if (valid)
                    switch (stateId)
                    {
                        case 0:
                        {
                            StateListener view = (StateListener)attributes.get("ModuleSplash");
                            if (view == null)
                            {
                                    view = new SplashScreen();
                                    attributes.put("ModuleSplash", view);
                            }
                            setListener(view);
                            break;
                        }

                        case 3:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                        case 35:
                        case 36:
                        case 37:
                        case 38:
                        case 41:
                        case 42:
                        case 44:
                        case 45:
                        case 47:
                        case 48:
                        case 49:
                        case 50:
                        case 51:
                        {
                            // A MenuScreen is created here only when no menu state has gone
                            // through the first switch yet, for example when state 3 is entered
                            // before any menu state.
                            StateListener view = (StateListener)attributes.get("ModuleMenu176x220");
                            if (view == null)
                            {
                                    view = new MenuScreen();
                                    attributes.put("ModuleMenu176x220", view);
                            }
                            setListener(view);
                            break;
                        }

                        case 5:
                        case 6:
                        case 7:
                        case 39:
                        case 40:
                        case 43:
                        case 46:
                        case 52:
                        {
                            StateListener view = (StateListener)attributes.get("ModuleGame");
                            if (view == null)
                            {
                                    view = new GameController();
                                    attributes.put("ModuleGame", view);
                            }
                            setListener(view);
                            break;
                        }

                        // Any id added to the first switch must also be added here, or it gets a
                        // null listener and a log line.
                        default:
                            setListener(null);
                            TextRenderer.log("No mapping exists for this View Object");
                        break;
                    }
    }

    /**
     * Returns the cached Image for name. Otherwise it builds a /res path, loads the image, caches
     * it under name and returns it. On failure it logs, caches nothing and returns null.
     */
    public final Image loadImage(String name)
    {
            this.img = ((Image)this.images.get(name));
            if (this.img == null)
            {
                    StringBuffer fileName = new StringBuffer();
                    try
                    {
                            // Path examples: "logo" becomes /res/logo.png, "/icons/a" becomes
                            // /res/icons/a.png, and "/res/x.png" is used unchanged.
                            if (!name.startsWith("/res/"))
                                    if (name.startsWith("/res"))
                                            fileName.append("/");
                                    else if (name.startsWith("/"))
                                            fileName.append("/res");
                                    else
                                            fileName.append("/res/");
                            fileName.append(name);
                            // The extension is added only when the name lacks it.
                            if (!name.endsWith(".png"))
                                    fileName.append(".png");
                            // Image.createImage throws IOException when the resource is absent;
                            // the catch below keeps that exception inside this method.
                            this.img = Image.createImage(fileName.toString());
                            this.images.put(name, this.img);
                    }
                    catch (Exception e)
                    {
                            TextRenderer.log("Unable to get image (name, fileName): " + name + ", " + fileName.toString());
                    }
            }
            return this.img;
    }

    /**
     * A null name empties the whole cache; otherwise only that entry is removed, and a name not in
     * the cache is ignored.
     */
    public final void evictImage(String name)
    {
            if (name == null)
            {
                    this.images.clear();
                    return;
            }
            this.images.remove(name);
    }

    /**
     * Loads name again and replaces its cache entry without checking the cache first. Unlike
     * loadImage it always appends .png, so name should come without the extension. On failure the
     * exception is dropped, the old cache entry stays, and img is left null.
     */
    public final void reloadImage(String name)
    {
            this.img = null;
            try
            {
                    StringBuffer fileName = new StringBuffer();
                    if (!name.startsWith("/res/"))
                            if (name.startsWith("/res"))
                                    fileName.append("/");
                            else if (name.startsWith("/"))
                                    fileName.append("/res");
                            else
                                    fileName.append("/res/");
                    fileName.append(name).append(".png");
                    TextRenderer.log("************************* " + fileName.toString());
                    this.img = Image.createImage(fileName.toString());
                    this.images.put(name, this.img);
            }
            catch (Exception e)
            {
            }
    }
}
