/*
 * Runs the in-match screen of a game played between side 1 and side 2. It is a state machine for
 * the loading, play, pause, game-over, disconnect, tutorial-dialog, surrender and menu-pause
 * states, together with their input, per-frame update and painting. The screen manager drives it
 * through four entry points: handleEvent enters, updates or exits the byte-coded state; handleKeys
 * takes key events; paintItem draws by layer; and onAnchorChanged takes picks from the command
 * bar. Key handlers mostly set shared static flags and lists, and updateGame consumes them on the
 * next frame of the play, surrender or menu-pause update. It sends orders through MoveController
 * and repaints tiles through MapView. Ending scripts are encoded as instruction arrays for the GUI
 * menu, and the game-over state follows once that menu has no pending scripts.
 */
package app.game;

import actor.Actor;
import actor.GameData;
import actor.GameState;
import actor.MapData;
import actor.MapView;
import actor.TileAccess;
import actor.UnitData;
import ai.MoveController;
import ai.SlotMath;
import app.hud.Anchor;
import app.hud.CommandCenter;
import app.hud.EventListener;
import app.hud.GuiManager;
import app.hud.ScriptRunner;
import app.hud.Widget;
import core.GameCanvas;
import core.KeyMatcher;
import core.StateListener;
import core.TextRenderer;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One instance is registered for events, keys, painting and anchors, but most fields are static.
 * Static helpers such as routeSelection, resetSelection and clearSelection therefore work on the
 * same selection state without the instance. Per-instance state includes the message text, the
 * pause timing, the square centre, the hidden flags, the menu index and the hold timer of the
 * 262144 key.
 */
public final class GameController implements StateListener, KeyMatcher, EventListener {
   /**
    * This is read once, when the class is initialised, so GameCanvas.engine must already hold a
    * ScreenManager by then. Any other engine type makes the cast fail during class initialisation.
    */
   public static ScreenManager controller = (ScreenManager)GameCanvas.engine;
   /**
    * While this is false, updateGame skips its guarded block: orders, scrolling, unit sync, hover
    * and cursor updates. It still updates the GUI, ticks MoveController and checks the match end.
    */
   public static boolean ready = false;
   /**
    * Set by an action press on empty ground, or on a friendly hero, while at most one unit is
    * selected. The next updateGame sends selectedUnit to the cursor and clears the flag, so one
    * press gives one order.
    */
   private static boolean singleMoveOrder = false;
   /**
    * Set instead of singleMoveOrder when a saved group or a selection of two or more units is
    * active. updateGame orders every selected unit and then clears both order flags.
    */
   private static boolean groupMoveOrder = false;
   /**
    * While false, the next press of the 1024 key starts over from the first friendly unit on
    * screen. While true, it cycles on from selectedUnit. resetAfterInput clears it whenever the
    * player pans, selects by class or selects all.
    */
   private static boolean selectionStarted = false;
   private static boolean tutorialSelecting = false;
   /**
    * While set, every move of selectedUnit seen by updateGame recentres the view on it. The 65536
    * key toggles it, resetAfterInput clears it, and it drops once the unit is no longer active.
    */
   private static boolean followSelected = false;
   /**
    * Recomputed by updateGame on each frame with no hero target. It is true when a visible unit
    * lies under the cursor, and currentTarget then holds that unit for the action keys.
    */
   public static boolean targetFound = false;
   /**
    * True while a hero is under the cursor, or while a hero is pinned after the match ends. It
    * makes currentTarget the hero and skips the unit search. resetSelection and the empty-hover
    * branch of updateGame clear it.
    */
   public static boolean heroSelected = false;
   /**
    * Set by every resetSelection. While it is true, an action press on empty ground grows the
    * selection square instead of giving a move order. A key release with units selected, or
    * endSquareMode, turns it off.
    */
   public static boolean squareMode;
   /**
    * Full screen width in pixels. The selection and hover code uses it to decide whether a unit is
    * on screen.
    */
   private static int screenWidth;
   /**
    * screenWidth is assigned inside this initializer, so it holds TextRenderer.screenWidth before
    * the shift. A screenWidth of 240 gives a half of 120.
    */
   private static int halfScreenWidth = (screenWidth = TextRenderer.screenWidth) >> 1;
   /**
    * Screen height less a 48-pixel strip, so units in the last 48 pixel rows of the view do not
    * count as on screen for selection and hover.
    */
   private static int screenHeight;
   /**
    * Same pattern: the height leaves 48 pixels off TextRenderer.screenHeight. A screenHeight of 320
    * gives 272 and a half of 136.
    */
   private static int halfScreenHeight = (screenHeight = TextRenderer.screenHeight - 48) >> 1;
   /**
    * Last position of selectedUnit that updateGame has seen. centerOnSelectedUnit reads these
    * copies rather than the unit, so a key press centres on the position from the latest update.
    */
   private static int lastSelectedX;
   private static int lastSelectedY;
   /**
    * Every actor of the match. An actor's index field serves as its position in this list and as
    * its UnitData and MapView index throughout the class.
    */
   public static volatile Vector units;
   /**
    * Hero actors. updateGame reads entries 0 and 1 without checks, both for the firing animation
    * and for the post-match pin, so the list must hold at least two.
    */
   public static volatile Vector heroes;
   /**
    * The actor the action keys act on: the hovered hero while heroSelected is set, otherwise the
    * unit found under the cursor, otherwise null. updateGame writes it; handleKeys and
    * resetSelection use it.
    */
   private static volatile Actor currentTarget;
   /**
    * Primary selected unit. updateGame and the key handlers dereference it without a null check,
    * which is why the loading state sets it to the first unit while it is still null.
    */
   public static volatile Actor selectedUnit;
   /**
    * Saved groups, indexed by the group numbers 0 to 9 that the keys pass to tryCommandGroup. An
    * empty slot makes selectGroup do nothing.
    */
   public static Vector[] savedGroups;
   /**
    * Units picked by class, by select-all, by the square or by group storing. Its size chooses the
    * order type: more than one unit gives a group order.
    */
   public static Vector selection;
   /**
    * Index into savedGroups of the recalled group, or -1 when the current selection is not a saved
    * group. clearSelection sets it back to -1.
    */
   public static int selectedGroup = -1;
   /**
    * Pending store mode: the next group key saves the selection under its number. The two keys
    * that enable store and recall mode each clear the other mode, and the action and pan keys
    * cancel both.
    */
   private static boolean storeGroupMode;
   /**
    * Pending recall mode: the next group key selects the saved group with that number.
    */
   private static boolean recallGroupMode;
   /**
    * Set by addToGroup whenever it runs on a list. For one press, the 1024 key keeps the units
    * already selected instead of resetting them.
    */
   private static boolean groupSelected;
   private static boolean selectionDirty;
   /**
    * True while the command bar opened by the 134217728 key is active. While the bar is open, the
    * cursor is hidden and hover does not take over the HUD model. Command mode also arms the hold
    * check that opens the surrender dialog.
    */
   public static boolean commandMode = false;
   /**
    * Dialog text in the renderer's tag markup. Each state that shows a dialog rebuilds it and then
    * calls updateMessage to lay it out before layer 4 paints it.
    */
   private StringBuffer messageText = new StringBuffer();
   /**
    * Last value seen in data store cell (3,11). playSuperweaponP1 acts only when the cell changes,
    * so a value is handled once however many frames it stays.
    */
   private int lastSuperweapon1;
   /**
    * The same change detection for cell (3,12), used by playSuperweaponP2.
    */
   private int lastSuperweapon2;
   /**
    * Refreshed from the font in use before each dialog or menu is painted; 20 holds only until the
    * first paint.
    */
   private int fontHeight = 20;
   /**
    * Set by the global state when the poll count is -7, and by enterPause when connectionMode is
    * 1. While it is true, updateGame skips its guarded block.
    */
   public static boolean paused = false;
   /**
    * Previous value of paused. Comparing the two makes the global state ask for state 39 or 5 once
    * per change rather than on every poll.
    */
   private static boolean wasPaused = false;
   /**
    * True until the first entry into state 5, which centres the view on the active side's start.
    * Later entries only place the units again.
    */
   public static boolean firstFrame = true;
   /**
    * Set when updateGame sees a waiting client. State 39 then shows the 90-second countdown
    * instead of the fixed pause text. clearPause resets it.
    */
   public static boolean clientDisconnectPause = false;
   /**
    * Start of the client-wait pause, in System.currentTimeMillis time, from which state 39 counts
    * down. clearPause sets it back to zero.
    */
   public static long pauseStartTime = 0L;
   /**
    * Latch that lets the move to game over happen once, whether it comes from the global state,
    * the disconnect timeout or gameOverAfterScripts.
    */
   public static boolean gameOverTriggered = false;
   /**
    * Unit class last picked by the 4096 key, from 2 to 5, or 1 after a key release. The next press
    * starts from the class after it.
    */
   private static byte selectionCycle = 2;
   /**
    * Set when an ending script starts. It hides the cursor and suppresses the pause, surrender and
    * menu dialogs in paintItem.
    */
   public static boolean superweaponFired = false;
   /**
    * Option chosen in the surrender dialog, flipped by keys 4 and 8. When true, option 66 is
    * highlighted and the confirm key surrenders.
    */
   public static boolean surrenderSelected = false;
   /**
    * Set when the hold check or command 9 starts a surrender, and cleared when the surrender
    * dialog is confirmed. While it is set and a result exists, the global state clears the pause
    * and returns to play.
    */
   public static boolean surrendering = false;
   /**
    * Highlighted row of the three-row pause menu: 0 resume, 1 sound toggle, 2 surrender dialog,
    * matching how the confirm key handles them.
    */
   private int menuIndex = 0;
   /**
    * Decided on entering state 6. In type 2 matches it picks between retrying and moving on after
    * the game-over key.
    */
   public static boolean playerWon = false;
   /**
    * Match type. Types 1 and 2 get their own game-over title and exit. Type 1 also has its own
    * surrender text and confirm path. Any other value uses the win and lose texts and leaves to
    * state 36.
    */
   public static int resultType = 0;
   /**
    * Used only for the pause menu. In MIDP these arguments mean the system face, plain style and
    * small size.
    */
   private final Font font = Font.getFont(0, 0, 8);
   /**
    * Set when an ending script runs in replace mode. The win and lose texts become 57 and 59
    * instead of 58 and 60, and the follow-up Alt script is skipped.
    */
   public static boolean superweaponFiredFirst = false;
   /**
    * Latch for the ending. The first updateGame frame with a result plays the scripts and sets it;
    * later frames only wait in gameOverAfterScripts.
    */
   public static boolean superweaponResolved = false;
   public static boolean matchLoading = false;
   public static int savedViewX;
   public static int savedViewY;
   /**
    * Start of a menu pause, set by enterPause and read by exitPause to add the pause length to
    * totalPauseTime.
    */
   private long pauseStartMillis;
   /**
    * Sum, in milliseconds, of every menu pause measured by exitPause.
    */
   public static long totalPauseTime;
   /**
    * Centre of the selection square in world pixels. It is fixed on the square's first growth step
    * and zeroed by endSquareMode; invalidateSquareEdges and paintItem both work around it.
    */
   private int squareCenterX;
   private int squareCenterY;
   /**
    * Whether the last laid-out message had any text. Layer 4 paints the dialog box only when this
    * is set.
    */
   private boolean hasMessage = false;
   /**
    * Milliseconds since the last map recentring, summed from frame deltas. Its start value of
    * 10000 is already above the 1500 limit, so the first update recentres at once.
    */
   private int cooldownTimer = 10000;
   /**
    * Sized from units, so units must already be filled when this controller is built; each
    * loading entry sizes it again for the new match. updateGame indexes it with every unit index.
    */
   private boolean[] unitHidden = new boolean[units.size()];
   public static boolean clearedFrame = false;
   public static long lastFrameTime;
   /**
    * Pan direction flags; each pan key sets one and clears the other three. updateGame tests them
    * in the order left, right, down, up, and only when no move order is pending, so a frame that
    * gives an order does not scroll.
    */
   public static boolean scrollingLeft = false;
   public static boolean scrollingRight = false;
   public static boolean scrollingUp = false;
   public static boolean scrollingDown = false;
   /**
    * True while the 262144 key is held in command mode; together with key9PressTime it times the
    * two-second hold in updateGame. Entering the surrender or menu-pause state clears it, so the
    * dialog cannot reopen itself from a stale hold.
    */
   private boolean key9Held = false;
   /**
    * Time in System.currentTimeMillis when the 262144 key went down.
    */
   private long key9PressTime;

   /**
    * Each case tries its state's enter, update and exit phase in that order, and only the first
    * one that accepts phase runs. The result is true unless an update phase that sets
    * controller.active ran.
    */
   public final boolean handleEvent(byte phase, byte state) {
      controller.active = false;
      switch(state) {
      // Pseudo-state -1 holds checks that run beside the real state: it follows the poll count
      // into and out of pause, and turns a match result into game over or back into play.
      case -1:
         controller.setName("Controller.STATE_GLOBAL");
         if (controller.tryUpdate(phase)) {
            if (state != 40) {
               // In the -7 and 5 cases, -7 sets paused and 5 clears the pause; the other values
               // below deal with results.
               switch(GameState.pollCount()) {
               case -7:
               case 5:
                  if (GameState.pollCount() == -7) {
                     paused = true;
                  } else {
                     clearPause();
                  }

                  // Notifying only on a change means the handler receives state 39 once per pause
                  // and state 5 once per resume.
                  if (wasPaused != paused) {
                     wasPaused = paused;
                     if (paused) {
                        controller.notifyHandler((byte)39);
                     } else {
                        // Resuming marks the whole map for redraw, since the pause dialog was
                        // painted over it.
                        MapView.getInstance().needsRedraw = true;
                        controller.notifyHandler((byte)5);
                     }

                     TextRenderer.log(new StringBuffer().append("Game is Paused: ").append(paused).toString());
                  }
                  break;
               // Poll counts 6, 7 and 99 are checked for a result only until gameOverTriggered is
               // latched.
               case 6:
               case 7:
               case 99:
                  if (!gameOverTriggered) {
                     // With getMatchEnd() at zero the game-over state is entered now. Otherwise a
                     // pause or surrender in progress is dropped and play resumes in state 5.
                     if (GameState.getMatchEnd() == 0) {
                        gameOverTriggered = true;
                        if (paused) {
                           clearPause();
                        }

                        transitionToGameOver();
                        break;
                     }

                     if (!paused && !surrendering) {
                        break;
                     }

                     clearPause();
                     controller.notifyHandler((byte)5);
                  }
                  break;
               default:
                  break;
               }
            }
            break;
         }

         controller.tryExit(phase);
         break;
      case 3:
         controller.setName("Controller.STATE_GAME_LOADING");
         if (controller.tryEnter(phase)) {
            // The load counter restarts at 0 on each entry and grows with each update.
            controller.loadStage = 0;
            this.unitHidden = new boolean[units.size()];
            TextRenderer.getInstance().startScroll((byte)1);
            controller.setFlag((byte)0, true);
            controller.setFlag((byte)4, false);
            break;
         }

         if (controller.tryUpdate(phase)) {
            // Each loading update advances the menu animation and ticks the move controller when
            // one exists.
            MenuScreen2.advanceAnimation();
            ++controller.loadStage;
            if (MoveController.getInstance() != null) {
               MoveController.getInstance().tick();
            }

            // Later code dereferences selectedUnit, so the first unit is selected as a default;
            // this needs units to hold at least one actor.
            if (selectedUnit == null) {
               selectedUnit = (Actor)units.elementAt(0);
               selectedUnit.select();
            }

            // Each loading update asks for state 5.
            controller.notifyHandler((byte)5);
            break;
         }

         controller.tryExit(phase);
         break;
      case 5:
         controller.setName("Controller.STATE_SERVER_GAME");
         // Entering play sets up the view. The first entry centres on the side's start; later
         // entries, for example after a pause or dialog, place every unit on the map from its
         // UnitData position.
         if (controller.tryEnter(phase)) {
            if (firstFrame) {
               firstFrame = false;
               MapView.getInstance().resetAll(false);
               // Start position comes from the config's pair lists, indexed by side minus one:
               // side 1 reads entry 0, side 2 reads entry 1.
               int startX = GameState.getInstance().getConfig().getFirst(GameState.getActiveSide() - 1);
               int startY = GameState.getInstance().getConfig().getSecond(GameState.getActiveSide() - 1);
               int originX = 0;
               // The origin puts the start in the middle of the screen, clamped at 0 near the map
               // edge. With screenWidth 240, startX 500 gives origin 380, while startX 100 gives
               // 0.
               if (startX - (screenWidth >> 1) >= 0) {
                  originX = startX - (screenWidth >> 1);
               }

               int originY = 0;
               if (startY - (screenHeight >> 1) >= 0) {
                  originY = startY - (screenHeight >> 1);
               }

               MapView.getInstance().setOrigin(originX, originY);
               // Focus and cursor go to the origin plus half a screen: 380 + 120 = 500, back on
               // the start. When the origin is clamped, 0 + 120 = 120 is used instead of the
               // start.
               MapView.getInstance().centerAt(originX + halfScreenWidth, originY + halfScreenHeight);
               CursorSprite.instance.setPosition(originX + halfScreenWidth, originY + halfScreenHeight);
               resetSelection();
               clearSelection(selection);
            } else {
               for(int i = 0; i < units.size(); ++i) {
                  MapView.getInstance().moveUnit(i, UnitData.getUnitShort(i, 16777228), UnitData.getUnitShort(i, 16777229));
               }

               MapView.getInstance().needsRedraw = true;
            }

            // Reset on every entry, so the first update after it recentres the map.
            this.cooldownTimer = 10000;
            TextRenderer.log(new StringBuffer().append("Current player is ").append(GameState.getActiveSide()).toString());
            // Flags 0, 1 and 2 are cleared for play; the dialog states set them again.
            controller.setFlag((byte)0, false);
            controller.setFlag((byte)2, false);
            controller.setFlag((byte)1, false);
            break;
         }

         if (controller.tryUpdate(phase)) {
            controller.active = true;
            this.updateGame(state);
            break;
         }

         controller.tryExit(phase);
         break;
      case 6:
         controller.setName("Controller.STATE_GAME_OVER");
         if (controller.tryEnter(phase)) {
            // Result types 1 and 2 show the game title, or text 56 when none is set. Any other
            // type picks win or lose by comparing cell (3,20) with the active side. In that case
            // the previous message is kept while getMatchEnd() is zero.
            if (resultType != 1 && resultType != 2) {
               if (GameState.getMatchEnd() != 0) {
                  // The player wins when cell (3,20) is 1 with active side 1, or 2 with active
                  // side 2. Any other pair, including a cell value outside 1 and 2, counts as a
                  // loss.
                  if (GameState.getInstance().getDataStore().getInt(3, 20) == 1 && GameState.getActiveSide() == 1 || GameState.getInstance().getDataStore().getInt(3, 20) == 2 && GameState.getActiveSide() == 2) {
                     // Text 57 replaces 58 after a replace-mode ending; the win sound plays in
                     // both cases.
                     if (superweaponFiredFirst) {
                        this.messageText.delete(0, this.messageText.length()).append("<1y>").append(TextTable.getText(57)).append("<1/y>");
                        playerWon = true;
                        GameCanvas.playSoundOnce("youWin.mid");
                     } else {
                        this.messageText.delete(0, this.messageText.length()).append("<1y>").append(TextTable.getText(58)).append("<1/y>");
                        playerWon = true;
                        GameCanvas.playSoundOnce("youWin.mid");
                     }
                  } else if (superweaponFiredFirst) {
                     this.messageText.delete(0, this.messageText.length()).append("<1r>").append(TextTable.getText(59)).append("<1/r>");
                     playerWon = false;
                     GameCanvas.playSoundOnce("youLose.mid");
                  } else {
                     this.messageText.delete(0, this.messageText.length()).append("<1r>").append(TextTable.getText(60)).append("<1/r>");
                     playerWon = false;
                     GameCanvas.playSoundOnce("youLose.mid");
                  }
               }
            } else {
               String title;
               // A title of only spaces counts as missing, so text 56 is used instead.
               if (ScriptRunner.gameTitle != null && !ScriptRunner.gameTitle.trim().equals("")) {
                  title = ScriptRunner.gameTitle;
               } else {
                  title = TextTable.getText(56);
               }

               this.messageText.delete(0, this.messageText.length());
               this.messageText.append("<1b>").append(title).append("<1/b>");
            }

            // The text is laid out once here; layer 4 of paintItem then draws the layout on every
            // paint of the state.
            this.updateMessage();
            controller.setFlag((byte)0, true);
            controller.setFlag((byte)2, true);
            controller.setFlag((byte)1, true);
            controller.setFlag((byte)4, true);
            break;
         }

         if (controller.tryUpdate(phase)) {
            controller.active = true;
            break;
         }

         if (controller.tryExit(phase)) {
            // The dialog was drawn over the map, so the whole map is marked for redraw on exit.
            MapView.getInstance().needsRedraw = true;
         }
         break;
      case 39:
         controller.setName("Controller.STATE_GAME_PAUSE");
         if (controller.tryEnter(phase)) {
            // Scrolling stops on entering the pause, so the view does not keep panning when play
            // resumes.
            scrollingLeft = false;
            scrollingRight = false;
            scrollingUp = false;
            scrollingDown = false;
            controller.setFlag((byte)0, false);
            controller.setFlag((byte)2, false);
            controller.setFlag((byte)1, false);
            controller.setFlag((byte)4, false);
            break;
         }

         if (controller.tryUpdate(phase)) {
            controller.active = true;
            // The countdown text is built only while getMatchEnd() is zero. Once a result exists,
            // this update changes nothing.
            if (GameState.getMatchEnd() == 0) {
               // A plain pause shows text 62 followed by the seconds stored in data store cell
               // (1,19). The text is rebuilt and laid out again on every update.
               if (!clientDisconnectPause) {
                  this.messageText.delete(0, this.messageText.length()).append("<1b>").append(TextTable.getText(62)).append(GameState.getInstance().getDataStore().getInt(1, 19)).append("s<1/b>");
                  this.updateMessage();
                  break;
               }

               // Elapsed time of the client-wait pause, cast to int. Example: 30000 ms since
               // pauseStartTime leaves 60000, shown as 60s; the display stops at 0s.
               int elapsed = (int)(System.currentTimeMillis() - pauseStartTime);
               int remaining;
               if ((remaining = 90000 - elapsed) < 0) {
                  remaining = 0;
               }

               this.messageText.delete(0, this.messageText.length()).append("<1b>").append(TextTable.getText(63)).append(remaining / 1000).append("s<1/b>");
               this.updateMessage();
               // the opponent gets 90 seconds to reconnect
               if (elapsed > 90000) {
                  // gameOverTriggered is latched before the notify, so the global state does not
                  // also enter game over for this match.
                  gameOverTriggered = true;
                  controller.notifyHandler((byte)40);
               }
            }
            break;
         }

         controller.tryExit(phase);
         break;
      case 40:
         controller.setName("Controller.STATE_GAME_DISCONNECTED");
         if (controller.tryEnter(phase)) {
            this.messageText.delete(0, this.messageText.length()).append("<1b>").append(TextTable.getText(64)).append("<1/b>");
            this.updateMessage();
            controller.setFlag((byte)0, true);
            controller.setFlag((byte)2, true);
            controller.setFlag((byte)1, true);
            controller.setFlag((byte)4, true);
            break;
         }

         if (controller.tryUpdate(phase)) {
            controller.active = true;
            break;
         }

         controller.tryExit(phase);
         break;
      case 43:
         controller.setName("Controller.STATE_GAME_TUTORIAL_DIALOG");
         if (controller.tryEnter(phase)) {
            // The tutorial dialog shows the running script's name when there is one and stops any
            // scrolling. routeSelection then puts the HUD back on the player's selection.
            if (ScriptRunner.scriptName != null) {
               this.messageText.delete(0, this.messageText.length()).append("<1b>").append(ScriptRunner.scriptName).append("<1/b>");
               this.updateMessage();
            }

            scrollingUp = false;
            scrollingDown = false;
            scrollingLeft = false;
            scrollingRight = false;
            controller.setFlag((byte)0, true);
            controller.setFlag((byte)2, true);
            controller.setFlag((byte)1, true);
            controller.setFlag((byte)4, true);
            routeSelection();
            break;
         }

         if (controller.tryUpdate(phase)) {
            controller.active = true;
            break;
         }

         if (controller.tryExit(phase)) {
            MapView.getInstance().needsRedraw = true;
         }
         break;
      case 46:
         controller.setName("Controller.STATE_GAME_SURRENDER_CONFIRMATION");
         if (controller.tryEnter(phase)) {
            this.key9Held = false;
            // surrenderSelected is not reset here, so the dialog opens with the choice left from
            // its previous showing.
            this.showSurrenderDialog();
            controller.setFlag((byte)0, true);
            controller.setFlag((byte)2, true);
            controller.setFlag((byte)1, true);
            controller.setFlag((byte)4, true);
            break;
         }

         if (controller.tryUpdate(phase)) {
            controller.active = true;
            // The match keeps updating under the surrender dialog, including orders, hover and the
            // match-end checks.
            this.updateGame(state);
            break;
         }

         controller.tryExit(phase);
         break;
      case 52:
         controller.setName("Controller.STATE_GAME_MENU_PAUSE");
         if (controller.tryEnter(phase)) {
            this.key9Held = false;
            // The flags are on only when connectionMode is not 0. handleKeys applies the same rule
            // to flag 4 after each menu key.
            boolean enabled = true;
            if (MoveController.connectionMode == 0) {
               enabled = false;
            }

            controller.setFlag((byte)0, enabled);
            controller.setFlag((byte)2, enabled);
            controller.setFlag((byte)1, enabled);
            controller.setFlag((byte)4, enabled);
            break;
         }

         if (controller.tryUpdate(phase)) {
            controller.active = true;
            // When enterPause has set paused, only the GUI, the MoveController tick and the
            // match-end, ending and hold checks of updateGame run here.
            this.updateGame(state);
            break;
         }

         controller.tryExit(phase);
         break;
      default:
         break;
      }

      if (controller.active) {
         return false;
      }

      return true;
   }

   /**
    * Runs one frame of play in numbered steps. Inside the guard: orders and scrolling, unit
    * positions, actor updates with hidden-state repaint, hero hover, unit hover, cursor state and
    * follow mode. After the guard, even when it fails: the GUI, the network tick, ending scripts,
    * the client-wait pause, the surrender hold and the final view refresh.
    */
   private void updateGame(byte state) {
      // step tells the exception log how far the update got
      int step = 0;

      try {
         if (ready && units.size() > 0 && !paused) {
            step = 1;
            // A group order goes to every actor that is both selected and a unit; the other flags
            // are not looked at on that frame.
            if (groupMoveOrder) {
               for(int i = 0; i < units.size(); ++i) {
                  // Only actors that are both selected and units take the order. The target is the
                  // cursor in world coordinates, which is the view origin plus the cursor offset.
                  if (((Actor)units.elementAt(i)).selected && ((Actor)units.elementAt(i)).isUnit) {
                     ((Actor)units.elementAt(i)).setDestinationX(MapView.viewX + CursorSprite.cursorX);
                     ((Actor)units.elementAt(i)).setDestinationY(MapView.viewY + CursorSprite.cursorY);
                     // The extra work runs only when the unit's UnitData short 16777225 is not -1
                     // and no unit is under the cursor. If that short passes
                     // SlotMath.isHighByteZero, the unit's own target gets nextState 2 and the
                     // unit gets nextState 96. The move is then queued as action 4.
                     if (UnitData.getUnitShort(i, 16777225) != -1 && !targetFound) {
                        if (SlotMath.isHighByteZero(UnitData.getUnitShort(i, 16777225))) {
                           short target;
                           if ((target = ((Actor)units.elementAt(i)).targetId) != -1 && SlotMath.isHighByteZero(target)) {
                              ((Actor)units.elementAt(target)).nextState = 2;
                           }

                           ((Actor)units.elementAt(i)).nextState = 96;
                        }

                        MoveController.getInstance().queueAction((short)i, (short)4);
                     }
                  }
               }
            } else if (singleMoveOrder) {
               // Same as the group order but for selectedUnit alone. Its index serves as its
               // index into units and UnitData.
               if (selectedUnit.selected && selectedUnit.isUnit) {
                  selectedUnit.setDestinationX(MapView.viewX + CursorSprite.cursorX);
                  selectedUnit.setDestinationY(MapView.viewY + CursorSprite.cursorY);
                  if (UnitData.getUnitShort(selectedUnit.index, 16777225) != -1 && !targetFound) {
                     if (selectedUnit.targetId != -1 && SlotMath.isHighByteZero(selectedUnit.targetId)) {
                        ((Actor)units.elementAt(selectedUnit.targetId)).nextState = 2;
                     }

                     selectedUnit.nextState = 96;
                     MoveController.getInstance().queueAction(selectedUnit.index, (short)4);
                  }
               }
            } else if (scrollingLeft) {
               // Scrolling zeroes the selection square and repaints its old edges, so the square
               // does not stay behind on the moved map.
               MapView.getInstance().scrollLeft();
               CursorSprite.squareHalfSize = 0;
               this.invalidateSquareEdges();
            } else if (scrollingRight) {
               MapView.getInstance().scrollRight();
               CursorSprite.squareHalfSize = 0;
               this.invalidateSquareEdges();
            } else if (scrollingDown) {
               MapView.getInstance().scrollDown();
               CursorSprite.squareHalfSize = 0;
               this.invalidateSquareEdges();
            } else if (scrollingUp) {
               MapView.getInstance().scrollUp();
               CursorSprite.squareHalfSize = 0;
               this.invalidateSquareEdges();
            } else {
               // With no order and no scroll pending, the camera update runs instead.
               MapView.getInstance().updateCamera();
            }

            // Both order flags clear after the frame that used them, so each press yields exactly
            // one order.
            if (singleMoveOrder || groupMoveOrder) {
               groupMoveOrder = false;
               singleMoveOrder = false;
            }

            step = 2;

            for(int i = 0; i < units.size(); ++i) {
               Actor unit;
               if ((unit = (Actor)units.elementAt(i)).active) {
                  // A unit with a pending order is sent to the network once and then marked sent. It
                  // is not resent until it has a pending order again.
                  if (unit.isOrderPending()) {
                     // The unit's current world position and its destination are sent, each cast
                     // to short.
                     MoveController.getInstance().queueMove((short)i, (short)unit.worldX, (short)unit.worldY, (short)unit.getDestinationX(), (short)unit.getDestinationY(), false);
                     unit.markOrderSent();
                  }

                  // Follow mode places units from their actors' positions. Mode 0 uses the
                  // positions stored in UnitData. Any other mode leaves the map entries alone.
                  if (MapView.cameraMode == MapView.cameraFollowMode) {
                     MapView.getInstance().moveUnit(unit.index, unit.getWorldX(), unit.getWorldY());
                  } else if (MapView.cameraMode == 0) {
                     MapView.getInstance().moveUnit(unit.index, UnitData.getUnitShort(i, 16777228), UnitData.getUnitShort(i, 16777229));
                  }
               }
            }

            step = 3;
            clearedFrame = false;
            boolean recentered = false;
            // Every 1.5 seconds of frame time the map recenters unless it is idle. The recentered
            // flag is passed to every actor update before finishSort, so the flush must stay
            // after the loop.
            this.cooldownTimer += GameCanvas.frameDeltaMs;
            // Example: a timer at 1400 plus a 120 ms frame reaches 1520, which is over 1500, so
            // the timer resets to 0 and a sort starts unless the map is idle.
            if (this.cooldownTimer > 1500) {
               this.cooldownTimer = 0;
               if (!MapView.getInstance().isIdle()) {
                  recentered = true;
                  MapView.getInstance().startSort();
               }
            }

            // The active side is read once for the visibility tests in the loop.
            int side = GameState.getActiveSide();

            for(int i = 0; i < units.size(); ++i) {
               Actor unit;
               if ((unit = (Actor)units.elementAt(i)).active) {
                  MapView.getInstance().updateActor(unit, recentered);
               } else {
                  // Inactive units skip the map update and are only placed again at their current
                  // position.
                  unit.moveTo(unit.worldX, unit.worldY, false);
               }

               // A unit's tiles are repainted only when its blocked state for the active side
               // flips and it lies within 16 pixels of the view. Pixels shifted right by 4 give
               // the tile, so worldX 100 is tile column 6, and the unit's B box offsets are added
               // to that.
               if (this.unitHidden[i] != MapView.getInstance().isBlocked(unit.worldX, unit.worldY, side)) {
                  this.unitHidden[i] = MapView.getInstance().isBlocked(unit.worldX, unit.worldY, side);
                  if (unit.worldX > MapView.viewX - 16 && unit.worldX < MapView.viewX + MapView.getInstance().viewWidth + 16 && unit.worldY > MapView.viewY - 16 && unit.worldY < MapView.viewY + MapView.getInstance().viewHeight + 16) {
                     MapView.getInstance().invalidate((unit.worldX >> 4) + unit.tileBX1, (unit.worldY >> 4) + unit.tileBY1, (unit.worldX >> 4) + unit.tileBX2, (unit.worldY >> 4) + unit.tileBY2);
                  }
               }
            }

            if (recentered) {
               MapView.getInstance().finishSort();
            }

            step = 4;
            boolean found = false;
            Actor hero = null;

            // Only the first two heroes animate firing. The first frame hides the hero and rewinds
            // the flare; later frames advance the flare until it wraps to frame 0, then the effect
            // sprite is reset and firing ends.
            for(int i = 0; i < 2; ++i) {
               if ((hero = (Actor)heroes.elementAt(i)).firing) {
                  if (hero.visible) {
                     hero.visible = false;
                     hero.flareSprite.setFrame(0);
                  } else {
                     hero.flareSprite.nextFrame();
                     if (hero.flareSprite.getFrame() == 0) {
                        hero.effectSprite.setFrame(0);
                        hero.effectSprite.setPosition(0, 0);
                        hero.firing = false;
                     }
                  }

                  if (hero.worldX > MapView.viewX - 16 && hero.worldX < MapView.viewX + MapView.getInstance().viewWidth + 16 && hero.worldY > MapView.viewY - 16 && hero.worldY < MapView.viewY + MapView.getInstance().viewHeight + 16) {
                     // The repaint box is the hero's B box shifted up one tile.
                     MapView.getInstance().invalidate((hero.worldX >> 4) + hero.tileBX1, (hero.worldY >> 4) + hero.tileBY1 - 1, (hero.worldX >> 4) + hero.tileBX2, (hero.worldY >> 4) + hero.tileBY2 - 1);
                  }
               }
            }

            // Once the match has ended, hover is replaced by a fixed choice on every frame: cell
            // (3,20) equal to 1 pins hero 1, any other value pins hero 0. The pinned hero is
            // selected and shown in the HUD.
            if (GameState.getMatchEnd() != 0) {
               if (GameState.getInstance().getDataStore().getInt(3, 20) == 1) {
                  hero = (Actor)heroes.elementAt(1);
               } else {
                  hero = (Actor)heroes.elementAt(0);
               }

               found = true;
               hero.hovered = true;
               heroSelected = true;
               hero.select();
               GuiManager.getInstance().setModel(hero);
            }

            // With a hero pinned, the loop below is skipped entirely, so no hero is placed again
            // or unhovered.
            boolean pinned = found;
            Actor hoveredHero = hero;
            // Every hero is placed again and unhovered. The first one under the cursor on a spot
            // not blocked for the active side becomes the hovered hero; later heroes are only
            // checked for repaint.
            for(int i = 0; i < heroes.size() && !pinned; ++i) {
               hero = (Actor)heroes.elementAt(i);
               hero.moveTo(hero.worldX, hero.worldY, false);
               boolean wasHovered = hero.hovered;
               hero.hovered = false;
               if (!found) {
                  int cursorWorldX = CursorSprite.cursorX + MapView.viewX;
                  if (hero.intersects(cursorWorldX, CursorSprite.cursorY + MapView.viewY, CursorSprite.collisionWidth, CursorSprite.collisionHeight) && !MapView.getInstance().isBlocked(hero.worldX, hero.worldY, GameState.getActiveSide())) {
                     found = true;
                     hoveredHero = hero;
                     hero.hovered = true;
                     heroSelected = true;
                     // Cursor choice, first match wins. Friendly heroes 0 and 1 get 2.
                     // Friendly heroes whose tile field 2 is 2 or 3 get 7 while field 7 is below
                     // levels[34] - 1, and 2 from there up. Other upgrading friendly heroes get 8.
                     // The rest get 1, unless their index is 2 or more and field 2 is 4, which
                     // keeps the current cursor.
                     if (hero.friendly && i < 2) {
                        CursorSprite.setState((byte)2);
                     } else if (hero.friendly && (TileAccess.readTileField(i, 2) == 2 || TileAccess.readTileField(i, 2) == 3)) {
                        short level = TileAccess.readTileField(i, 7);
                        MapData config = GameState.getInstance().getConfig();
                        if (level < config.levels[34] - 1) {
                           CursorSprite.setState((byte)7);
                        } else {
                           CursorSprite.setState((byte)2);
                        }
                     } else if (hero.friendly && hero.isUpgrading()) {
                        CursorSprite.setState((byte)8);
                     } else if (i < 2 || TileAccess.readTileField(i, 2) != 4) {
                        CursorSprite.setState((byte)1);
                     }

                     // While the command bar is open in command mode, hover only changes the
                     // cursor and does not take over the HUD.
                     if (!commandMode || !GuiManager.getInstance().commandBar.isOpen()) {
                        hero.select();
                        GuiManager.getInstance().setModel(hero);
                     }
                  }
               }

               // Heroes with index below 2 repaint their A box, the others their C box. A repaint
               // is needed whenever the hover flips or layers are animating.
               if (wasHovered != hero.hovered || hero.isAnimatingLayers()) {
                  if (hero.index < 2) {
                     MapView.getInstance().invalidate((hero.worldX >> 4) + hero.tileAX1, (hero.worldY >> 4) + hero.tileAY1, (hero.worldX >> 4) + hero.tileAX2, (hero.worldY >> 4) + hero.tileAY2);
                  } else if (hero.index > 1) {
                     MapView.getInstance().invalidate((hero.worldX >> 4) + hero.tileCX1, (hero.worldY >> 4) + hero.tileCY1, (hero.worldX >> 4) + hero.tileCX2, (hero.worldY >> 4) + hero.tileCY2);
                  }
               }
            }

            // The loop leaves hero on the last entry it visited, so hero is set back to the
            // hovered one when one was found.
            if (found) {
               hero = hoveredHero;
            }

            Actor model;
            // When nothing is hovered and the HUD still shows an actor that is not a unit, the HUD
            // goes back to the player's selection.
            if (!found && (model = GuiManager.getInstance().getModel()) != null && !model.isUnit) {
               routeSelection();
               model.hovered = false;
               heroSelected = false;
            }

            // currentTarget is the hero from above while heroSelected holds. Otherwise the unit
            // search below sets it.
            currentTarget = heroSelected ? hero : null;
            step = 5;
            // The unit search runs only when no hero is the target. It resets targetFound and
            // takes the first active unit under the cursor.
            if (currentTarget == null) {
               Actor hovered = null;
               targetFound = false;

               for(int i = 0; i < units.size(); ++i) {
                  Actor unit;
                  if ((unit = (Actor)units.elementAt(i)) != null && unit.active) {
                     int x = unit.worldX;
                     int y = unit.worldY;
                     boolean wasHovered = unit.hovered;
                     unit.hovered = false;
                     // A unit counts only if it is strictly inside the screen rectangle and not on
                     // a spot blocked for the active side. The cursor sprite must also touch its
                     // effect sprite while state bit 8 is set, or its body while the body is
                     // shown.
                     if (hovered == null && x > MapView.viewX && x < MapView.viewX + screenWidth && y > MapView.viewY && y < MapView.viewY + screenHeight && !MapView.getInstance().isBlocked(x, y, GameState.getActiveSide()) && (CursorSprite.sprite.collidesWith(unit.effectSprite, false) && (unit.state & 8) != 0 || CursorSprite.sprite.collidesWith(unit.bodySprite, false) && unit.isBodyShown())) {
                        hovered = unit;
                        unit.hovered = true;
                        targetFound = true;
                        // The cursor state is written directly here: 2 over a friendly unit, 1
                        // over any other.
                        if (hovered.friendly) {
                           CursorSprite.state = 2;
                        } else {
                           CursorSprite.state = 1;
                        }
                     }

                     if (wasHovered != unit.hovered) {
                        // Whenever the unit's hovered flag changes, repaints tiles from one left
                        // to one right and from two above to one below the unit.
                        MapView.getInstance().invalidate((x >> 4) - 1, (y >> 4) - 2, (x >> 4) + 1, (y >> 4) + 1);
                     }
                  }
               }

               currentTarget = hovered;
            }

            step = 6;
            // The cursor is drawn at the map focus in screen coordinates, with the view origin
            // subtracted.
            CursorSprite.instance.setPosition(MapView.focusX - MapView.viewX, MapView.focusY - MapView.viewY);
            // While the cursor is in state 5, set by the action keys, the choice below is skipped.
            // Instead, one tile around both the marker and the focus is repainted on each frame.
            if (CursorSprite.state != 5) {
               // With no hover target, the cursor state is chosen in this order: recall mode shows
               // 3, store mode shows 6, a square holding a selection outside any saved group shows
               // 4, and anything else shows 0.
               if (!targetFound && !heroSelected) {
                  if (recallGroupMode) {
                     CursorSprite.setState((byte)3);
                  } else if (storeGroupMode) {
                     CursorSprite.setState((byte)6);
                  } else if (CursorSprite.squareHalfSize > 0 && selection.size() > 0 && selectedGroup == -1) {
                     CursorSprite.setState((byte)4);
                  } else {
                     CursorSprite.setState((byte)0);
                  }
               }
            } else {
               MapView.getInstance().invalidate((MapView.markerX >> 4) - 1, (MapView.markerY >> 4) - 1, (MapView.markerX >> 4) + 1, (MapView.markerY >> 4) + 1);
               MapView.getInstance().invalidate((MapView.focusX >> 4) - 1, (MapView.focusY >> 4) - 1, (MapView.focusX >> 4) + 1, (MapView.focusY >> 4) + 1);
            }

            // Runs on every guarded frame, so a size change made on any path is repainted once.
            this.invalidateSquareEdges();
            step = 7;
            // While followSelected is set, the view follows selectedUnit's position. It is toggled
            // by the 65536 key and cleared here once the unit is no longer active.
            if (selectedUnit.active && selectedUnit.worldX != lastSelectedX || selectedUnit.worldY != lastSelectedY) {
               lastSelectedX = selectedUnit.worldX;
               lastSelectedY = selectedUnit.worldY;
               if (followSelected) {
                  centerOnSelectedUnit();
               }
            } else if (!selectedUnit.active) {
               followSelected = false;
            }

            step = 8;
         }

         // From here on the code runs even when the guard fails, so the GUI and the network keep
         // ticking while paused or before ready.
         GuiManager.getInstance().updateComponents();
         step = 9;
         if (MoveController.getInstance() != null) {
            MoveController.getInstance().tick();
         }

         step = 10;
         // The first frame with a result plays the ending script and sets superweaponResolved.
         // Later frames call gameOverAfterScripts, which waits for the script menu to close. Cell
         // (3,20) equal to 1 uses the P1 and Alt2 scripts, any other value uses P2 and Alt1.
         if (GameState.getMatchEnd() != 0) {
            if (GameState.getInstance().getDataStore().getInt(3, 20) == 1) {
               // With getMatchEnd() at 1, playSuperweaponP1 runs in replace mode, then
               // playSuperweaponAlt2 runs unless superweaponFiredFirst was set. With 3, only
               // playSuperweaponAlt2 runs.
               if (GameState.getMatchEnd() == 1) {
                  if (superweaponResolved) {
                     this.gameOverAfterScripts();
                  } else {
                     superweaponResolved = true;
                     this.playSuperweaponP1(true, state);
                     if (!superweaponFiredFirst) {
                        this.playSuperweaponAlt2(state);
                     }
                  }
               } else if (GameState.getMatchEnd() == 3) {
                  if (!superweaponResolved) {
                     superweaponResolved = true;
                     this.playSuperweaponAlt2(state);
                  } else {
                     this.gameOverAfterScripts();
                  }
               }
            } else if (GameState.getMatchEnd() == 1) {
               if (superweaponResolved) {
                  this.gameOverAfterScripts();
               } else {
                  superweaponResolved = true;
                  this.playSuperweaponP2(true, state);
                  if (!superweaponFiredFirst) {
                     this.playSuperweaponAlt1(state);
                  }
               }
            } else if (GameState.getMatchEnd() == 3) {
               if (!superweaponResolved) {
                  superweaponResolved = true;
                  this.playSuperweaponAlt1(state);
               } else {
                  this.gameOverAfterScripts();
               }
            }
         } else {
            // With no result, both P checks run in queue mode; each acts only when its data store
            // cell has changed.
            this.playSuperweaponP1(false, state);
            this.playSuperweaponP2(false, state);
         }

         step = 11;
         // This check needs connectionMode 0, poll count 5, no result and a waiting client. It
         // then flags the client-wait pause, clears MoveController.pauseAllowed, stamps
         // pauseStartTime and writes -7 into data store cell (1,0).
         if (MoveController.connectionMode == 0 && GameState.pollCount() == 5 && GameState.getMatchEnd() == 0 && MoveController.isClientWaiting()) {
            TextRenderer.log("isPauseDueToClientConnection.");
            clientDisconnectPause = true;
            MoveController.pauseAllowed = false;
            pauseStartTime = System.currentTimeMillis();
            GameState.getInstance().getDataStore().setInt(1, 0, -7);
         }

         // holding key 9 for two seconds opens the surrender dialog
         if (commandMode && this.key9Held && System.currentTimeMillis() - this.key9PressTime > 2000L && GameState.getMatchEnd() == 0) {
            controller.notifyHandler((byte)46);
            surrendering = true;
         }

         step = 12;
         // The view refresh runs after every invalidate call of the frame.
         MapView.getInstance().refreshView();
      } catch (Exception e) {
         TextRenderer.log(new StringBuffer().append("*** EXCEPTION HAPPENED ").append(step).toString());
         e.printStackTrace();
      }
   }

   /**
    * The title is text 71 for type 1 matches and 65 otherwise, followed by options 66 and 67 on
    * one line. The chosen option is tagged <1y> and the other <1b>.
    */
   private void showSurrenderDialog() {
      if (resultType == 1) {
         this.messageText.delete(0, this.messageText.length()).append("<1b>").append(TextTable.getText(71)).append("<1/b>\n\n");
      } else {
         this.messageText.delete(0, this.messageText.length()).append("<1b>").append(TextTable.getText(65)).append("<1/b>\n\n");
      }

      if (surrenderSelected) {
         this.messageText.append("<1y>").append(TextTable.getText(66)).append("<1/y>");
         this.messageText.append("        ");
         this.messageText.append("<1b>").append(TextTable.getText(67)).append("<1/b>");
      } else {
         this.messageText.append("<1b>").append(TextTable.getText(66)).append("<1/b>");
         this.messageText.append("        ");
         this.messageText.append("<1y>").append(TextTable.getText(67)).append("<1/y>");
      }

      this.updateMessage();
   }

   /**
    * Resets only when nothing at all is selected: an empty selection list, an unselected
    * selectedUnit, and either no recalled group or an empty one. The short-circuit keeps
    * savedGroups from being indexed with -1.
    */
   public static void resetIfIdle() {
      if (selection.size() == 0 && !selectedUnit.selected && (selectedGroup == -1 || savedGroups[selectedGroup].size() == 0)) {
         resetSelection();
         clearSelection(selection);
      }
   }

   /**
    * Clears the client-wait pause and paused. pauseStartMillis and totalPauseTime are left as they
    * are.
    */
   private static void clearPause() {
      clientDisconnectPause = false;
      pauseStartTime = 0L;
      paused = false;
   }

   /**
    * The menu's active scripts are emptied and the active GUI component is dropped before state 6
    * is requested, so neither is present when the game-over dialog is entered.
    */
   private static void transitionToGameOver() {
      TextRenderer.log("transiting to game over");
      GuiManager.getInstance().menu.activeScripts.removeAllElements();
      GuiManager.getInstance().setActiveComponent(null);
      controller.notifyHandler((byte)6);
   }

   /**
    * Chooses what the HUD shows, in priority order: the command bar layout while it is open in
    * command mode, the selection list, the recalled group, the selected unit, and the plain HUD
    * when none of these apply. The reset comes first, so each case starts from a cleared HUD.
    */
   public static void routeSelection() {
      GuiManager.getInstance().hud.reset();
      if (commandMode && GuiManager.getInstance().commandBar.isOpen()) {
         GuiManager.getInstance().hud.layout();
         return;
      }

      if (selection.size() > 0) {
         GuiManager.getInstance().setItems(selection, false);
         return;
      }

      if (selectedGroup != -1) {
         GuiManager.getInstance().setGroups(selectedGroup, savedGroups);
         return;
      }

      if (selectedUnit != null && selectedUnit.selected) {
         GuiManager.getInstance().setModel(selectedUnit);
         return;
      }

      GuiManager.getInstance().refreshHud();
   }

   /**
    * Waits until the menu has no pending scripts. After that it stops sounds on every call, and
    * enters game over once, guarded by gameOverTriggered.
    */
   private void gameOverAfterScripts() {
      if (!GuiManager.getInstance().menu.hasPendingScripts()) {
         GameCanvas.stopSounds();
         if (!gameOverTriggered) {
            gameOverTriggered = true;
            transitionToGameOver();
         }
      }
   }

   /**
    * Acts when data store cell (3,12) changes to a value whose upper 16 bits are 2; for example (2
    * << 16) | 5 shifts down to 2. It freezes actors, hides the minimap and command bar, ends
    * panning and builds a script for the menu. Queue mode appends the script during play. Replace
    * mode, used from the match-end path, replaces the running scripts and marks
    * superweaponFiredFirst.
    */
   private void playSuperweaponP2(boolean replace, byte state) {
      if (this.lastSuperweapon2 != GameState.getInstance().getDataStore().getInt(3, 12)) {
         this.lastSuperweapon2 = GameState.getInstance().getDataStore().getInt(3, 12);
         if (this.lastSuperweapon2 >> 16 == 2) {
            GuiManager.getInstance().hideMinimap();
            closeCommandBar();
            TextRenderer.log(new StringBuffer().append("########### P2 fired superweapon, outcome: ").append(GameState.getMatchEnd()).toString());
            Actor.paused = true;
            superweaponFired = true;
            MapView.endPan();
            if (replace) {
               superweaponFiredFirst = true;
            }

            byte[][] script;
            // The queue form has 20 instructions and starts with opcode 29, with 30 before the
            // final 58. The replace form has 22 instructions, drops 29 and 30, and adds further
            // steps, including one built from rows A and B with faction 1.
            if (!replace) {
               byte[][] commands = new byte[20][];
               commands[0] = ScriptRunner.encodeInstruction(new short[]{29});
               commands[1] = ScriptRunner.encodeInstruction(new short[]{4, (short)GameState.getActiveSide()});
               commands[2] = ScriptRunner.encodeInstruction(new short[]{2, 20});
               commands[3] = ScriptRunner.encodeInstruction(new short[]{1, (short)GameState.getInstance().getConfig().levels[31], (short)GameState.getInstance().getConfig().levels[32]});
               commands[4] = ScriptRunner.encodeInstruction(new short[]{2, 20});
               commands[5] = ScriptRunner.encodeInstruction(new short[]{5, 2});
               commands[6] = ScriptRunner.encodeInstruction(new short[]{2, 2});
               commands[7] = ScriptRunner.encodeInstruction(new short[]{5, 2});
               commands[8] = ScriptRunner.encodeInstruction(new short[]{2, 2});
               commands[9] = ScriptRunner.encodeInstruction(new short[]{5, 2});
               commands[10] = ScriptRunner.encodeInstruction(new short[]{2, 2});
               commands[11] = ScriptRunner.encodeInstruction(new short[]{2, 5});
               commands[12] = ScriptRunner.encodeInstruction(new short[]{1, (short)GameState.getInstance().getConfig().levels[25], (short)GameState.getInstance().getConfig().levels[26]});
               commands[13] = ScriptRunner.encodeInstruction(new short[]{2, 40});
               commands[14] = ScriptRunner.encodeInstruction(new short[]{3, 2, (short)GameData.rowCountC, (short)GameData.rowCountD, (short)GameState.getInstance().getConfig().levels[25], (short)GameState.getInstance().getConfig().levels[26], (short)GameState.getFaction(2), 40, 3, 1});
               commands[15] = ScriptRunner.encodeInstruction(new short[]{19, 20});
               commands[16] = ScriptRunner.encodeInstruction(new short[]{6, 1, 1500});
               commands[17] = ScriptRunner.encodeInstruction(new short[]{2, 5});
               commands[18] = ScriptRunner.encodeInstruction(new short[]{30});
               commands[19] = ScriptRunner.encodeInstruction(new short[]{58});
               script = commands;
            } else {
               byte[][] commands = new byte[22][];
               commands[0] = ScriptRunner.encodeInstruction(new short[]{4, (short)GameState.getActiveSide()});
               commands[1] = ScriptRunner.encodeInstruction(new short[]{2, 20});
               commands[2] = ScriptRunner.encodeInstruction(new short[]{1, (short)GameState.getInstance().getConfig().levels[31], (short)GameState.getInstance().getConfig().levels[32]});
               commands[3] = ScriptRunner.encodeInstruction(new short[]{2, 20});
               commands[4] = ScriptRunner.encodeInstruction(new short[]{5, 2});
               commands[5] = ScriptRunner.encodeInstruction(new short[]{2, 2});
               commands[6] = ScriptRunner.encodeInstruction(new short[]{5, 2});
               commands[7] = ScriptRunner.encodeInstruction(new short[]{2, 2});
               commands[8] = ScriptRunner.encodeInstruction(new short[]{5, 2});
               commands[9] = ScriptRunner.encodeInstruction(new short[]{2, 2});
               commands[10] = ScriptRunner.encodeInstruction(new short[]{2, 5});
               commands[11] = ScriptRunner.encodeInstruction(new short[]{1, (short)GameState.getInstance().getConfig().levels[25], (short)GameState.getInstance().getConfig().levels[26]});
               commands[12] = ScriptRunner.encodeInstruction(new short[]{2, 40});
               commands[13] = ScriptRunner.encodeInstruction(new short[]{3, 2, (short)GameData.rowCountC, (short)GameData.rowCountD, (short)GameState.getInstance().getConfig().levels[25], (short)GameState.getInstance().getConfig().levels[26], (short)GameState.getFaction(2), 40, 3, 1});
               commands[14] = ScriptRunner.encodeInstruction(new short[]{19, 5});
               commands[15] = ScriptRunner.encodeInstruction(new short[]{2, 5});
               commands[16] = ScriptRunner.encodeInstruction(new short[]{20, 2, (short)GameData.rowCountC, (short)GameData.rowCountD, (short)GameState.getInstance().getConfig().levels[25], (short)GameState.getInstance().getConfig().levels[26], (short)GameState.getFaction(2), 40, 3, 1});
               commands[17] = ScriptRunner.encodeInstruction(new short[]{19, 10});
               commands[18] = ScriptRunner.encodeInstruction(new short[]{3, 1, (short)GameData.rowCountA, (short)GameData.rowCountB, (short)GameState.getInstance().getConfig().levels[25], (short)GameState.getInstance().getConfig().levels[26], (short)GameState.getFaction(1), 40, 8, 1});
               commands[19] = ScriptRunner.encodeInstruction(new short[]{19, 10});
               commands[20] = ScriptRunner.encodeInstruction(new short[]{6, 1, 1500});
               commands[21] = ScriptRunner.encodeInstruction(new short[]{58});
               script = commands;
            }

            if (replace) {
               GuiManager.getInstance().menu.replaceScripts(script);
            } else {
               GuiManager.getInstance().menu.queueScripts(script);
            }

            // When called from the surrender or menu-pause update, the state also returns to play.
            if (state != 5) {
               controller.notifyHandler((byte)5);
            }
         }
      }
   }

   /**
    * Unlike the P methods, this has no change check and does not freeze actors; updateGame guards
    * it with superweaponResolved. Its eight instructions always replace the running scripts.
    */
   private void playSuperweaponAlt1(byte state) {
      GuiManager.getInstance().hideMinimap();
      closeCommandBar();
      superweaponFired = true;
      MapView.endPan();
      byte[][] commands = new byte[8][];
      commands[0] = ScriptRunner.encodeInstruction(new short[]{4, (short)GameState.getActiveSide()});
      commands[1] = ScriptRunner.encodeInstruction(new short[]{2, 20});
      commands[2] = ScriptRunner.encodeInstruction(new short[]{1, (short)GameState.getInstance().getConfig().levels[25], (short)GameState.getInstance().getConfig().levels[26]});
      commands[3] = ScriptRunner.encodeInstruction(new short[]{2, 2});
      commands[4] = ScriptRunner.encodeInstruction(new short[]{3, 1, (short)GameData.rowCountA, (short)GameData.rowCountB, (short)GameState.getInstance().getConfig().levels[25], (short)GameState.getInstance().getConfig().levels[26], (short)GameState.getFaction(1), 40, 8, 1});
      commands[5] = ScriptRunner.encodeInstruction(new short[]{19, 10});
      commands[6] = ScriptRunner.encodeInstruction(new short[]{6, 1, 1500});
      commands[7] = ScriptRunner.encodeInstruction(new short[]{58});
      GuiManager.getInstance().menu.replaceScripts(commands);
      if (state != 5) {
         controller.notifyHandler((byte)5);
      }
   }

   /**
    * Mirror of playSuperweaponP2 for cell (3,11). It uses config levels 27 to 30 in place of 25,
    * 26, 31 and 32 and swaps the side and faction numbers. Its queue form has 19 instructions and
    * its replace form 21.
    */
   private void playSuperweaponP1(boolean replace, byte state) {
      if (this.lastSuperweapon1 != GameState.getInstance().getDataStore().getInt(3, 11)) {
         this.lastSuperweapon1 = GameState.getInstance().getDataStore().getInt(3, 11);
         if (this.lastSuperweapon1 >> 16 == 2) {
            TextRenderer.log(new StringBuffer().append("########### P1 fired superweapon, outcome: ").append(GameState.getMatchEnd()).toString());
            Actor.paused = true;
            superweaponFired = true;
            MapView.endPan();
            if (replace) {
               superweaponFiredFirst = true;
            }

            GuiManager.getInstance().hideMinimap();
            closeCommandBar();
            byte[][] script;
            if (!replace) {
               byte[][] commands = new byte[19][];
               commands[0] = ScriptRunner.encodeInstruction(new short[]{29});
               commands[1] = ScriptRunner.encodeInstruction(new short[]{4, (short)GameState.getActiveSide()});
               commands[2] = ScriptRunner.encodeInstruction(new short[]{2, 20});
               commands[3] = ScriptRunner.encodeInstruction(new short[]{1, (short)GameState.getInstance().getConfig().levels[29], (short)GameState.getInstance().getConfig().levels[30]});
               commands[4] = ScriptRunner.encodeInstruction(new short[]{2, 20});
               commands[5] = ScriptRunner.encodeInstruction(new short[]{5, 1});
               commands[6] = ScriptRunner.encodeInstruction(new short[]{2, 2});
               commands[7] = ScriptRunner.encodeInstruction(new short[]{5, 1});
               commands[8] = ScriptRunner.encodeInstruction(new short[]{2, 2});
               commands[9] = ScriptRunner.encodeInstruction(new short[]{5, 1});
               commands[10] = ScriptRunner.encodeInstruction(new short[]{2, 7});
               commands[11] = ScriptRunner.encodeInstruction(new short[]{1, (short)GameState.getInstance().getConfig().levels[27], (short)GameState.getInstance().getConfig().levels[28]});
               commands[12] = ScriptRunner.encodeInstruction(new short[]{2, 40});
               commands[13] = ScriptRunner.encodeInstruction(new short[]{3, 2, (short)GameData.rowCountC, (short)GameData.rowCountD, (short)GameState.getInstance().getConfig().levels[27], (short)GameState.getInstance().getConfig().levels[28], (short)GameState.getFaction(1), 40, 3, 2});
               commands[14] = ScriptRunner.encodeInstruction(new short[]{19, 20});
               commands[15] = ScriptRunner.encodeInstruction(new short[]{6, 2, 1500});
               commands[16] = ScriptRunner.encodeInstruction(new short[]{2, 5});
               commands[17] = ScriptRunner.encodeInstruction(new short[]{30});
               commands[18] = ScriptRunner.encodeInstruction(new short[]{58});
               script = commands;
            } else {
               byte[][] commands = new byte[21][];
               commands[0] = ScriptRunner.encodeInstruction(new short[]{4, (short)GameState.getActiveSide()});
               commands[1] = ScriptRunner.encodeInstruction(new short[]{2, 20});
               commands[2] = ScriptRunner.encodeInstruction(new short[]{1, (short)GameState.getInstance().getConfig().levels[29], (short)GameState.getInstance().getConfig().levels[30]});
               commands[3] = ScriptRunner.encodeInstruction(new short[]{2, 20});
               commands[4] = ScriptRunner.encodeInstruction(new short[]{5, 1});
               commands[5] = ScriptRunner.encodeInstruction(new short[]{2, 2});
               commands[6] = ScriptRunner.encodeInstruction(new short[]{5, 1});
               commands[7] = ScriptRunner.encodeInstruction(new short[]{2, 2});
               commands[8] = ScriptRunner.encodeInstruction(new short[]{5, 1});
               commands[9] = ScriptRunner.encodeInstruction(new short[]{2, 7});
               commands[10] = ScriptRunner.encodeInstruction(new short[]{1, (short)GameState.getInstance().getConfig().levels[27], (short)GameState.getInstance().getConfig().levels[28]});
               commands[11] = ScriptRunner.encodeInstruction(new short[]{2, 40});
               commands[12] = ScriptRunner.encodeInstruction(new short[]{3, 2, (short)GameData.rowCountC, (short)GameData.rowCountD, (short)GameState.getInstance().getConfig().levels[27], (short)GameState.getInstance().getConfig().levels[28], (short)GameState.getFaction(1), 40, 3, 2});
               commands[13] = ScriptRunner.encodeInstruction(new short[]{19, 5});
               commands[14] = ScriptRunner.encodeInstruction(new short[]{2, 5});
               commands[15] = ScriptRunner.encodeInstruction(new short[]{20, 2, (short)GameData.rowCountC, (short)GameData.rowCountD, (short)GameState.getInstance().getConfig().levels[27], (short)GameState.getInstance().getConfig().levels[28], (short)GameState.getFaction(1), 40, 3, 2});
               commands[16] = ScriptRunner.encodeInstruction(new short[]{19, 10});
               commands[17] = ScriptRunner.encodeInstruction(new short[]{3, 1, (short)GameData.rowCountA, (short)GameData.rowCountB, (short)GameState.getInstance().getConfig().levels[27], (short)GameState.getInstance().getConfig().levels[28], (short)GameState.getFaction(2), 40, 8, 2});
               commands[18] = ScriptRunner.encodeInstruction(new short[]{19, 10});
               commands[19] = ScriptRunner.encodeInstruction(new short[]{6, 2, 1500});
               commands[20] = ScriptRunner.encodeInstruction(new short[]{58});
               script = commands;
            }

            if (replace) {
               GuiManager.getInstance().menu.replaceScripts(script);
            } else {
               GuiManager.getInstance().menu.queueScripts(script);
            }

            if (state != 5) {
               controller.notifyHandler((byte)5);
            }
         }
      }
   }

   /**
    * Mirror of playSuperweaponAlt1 with levels 27 and 28, faction 2 and side value 2.
    */
   private void playSuperweaponAlt2(byte state) {
      GuiManager.getInstance().hideMinimap();
      closeCommandBar();
      superweaponFired = true;
      MapView.endPan();
      byte[][] commands = new byte[8][];
      commands[0] = ScriptRunner.encodeInstruction(new short[]{4, (short)GameState.getActiveSide()});
      commands[1] = ScriptRunner.encodeInstruction(new short[]{2, 20});
      commands[2] = ScriptRunner.encodeInstruction(new short[]{1, (short)GameState.getInstance().getConfig().levels[27], (short)GameState.getInstance().getConfig().levels[28]});
      commands[3] = ScriptRunner.encodeInstruction(new short[]{2, 2});
      commands[4] = ScriptRunner.encodeInstruction(new short[]{3, 1, (short)GameData.rowCountA, (short)GameData.rowCountB, (short)GameState.getInstance().getConfig().levels[27], (short)GameState.getInstance().getConfig().levels[28], (short)GameState.getFaction(2), 40, 8, 2});
      commands[5] = ScriptRunner.encodeInstruction(new short[]{19, 10});
      commands[6] = ScriptRunner.encodeInstruction(new short[]{6, 2, 1500});
      commands[7] = ScriptRunner.encodeInstruction(new short[]{58});
      GuiManager.getInstance().menu.replaceScripts(commands);
      if (state != 5) {
         controller.notifyHandler((byte)5);
      }
   }

   /**
    * A key goes first to a running menu script that claims it and then to the GUI; only keys
    * neither consumes reach the state switch. Bit 1 of keyCode marks a press and bit 2 a release.
    * The branches test masks through GameCanvas in order, and the first match wins.
    */
   public final boolean handleKeys(int keyCode, byte state) {
      try {
         if (GuiManager.getInstance().menu.hasPendingScripts() && GuiManager.getInstance().menu.isActive(keyCode) && state == 5) {
            return true;
         }

         boolean consumed = false;
         if (GuiManager.getInstance() != null && state == 5) {
            consumed = GuiManager.getInstance().delegateKey(keyCode);
         }

         if (consumed) {
            return true;
         }

         controller.active = false;
         switch(state) {
         case 5:
            controller.setName("Controller.STATE_SERVER_GAME");
            // Opens the command bar. Ten command ids are filtered by the active side's capability
            // lock mask, this object is registered for picks, and the tiles around the focus are
            // repainted because the cursor is hidden while the bar is open.
            if ((keyCode & 1) == 1 && GameCanvas.isKeyDown(134217728)) {
               int[] commands;
               CommandCenter.applyLockMask(commands = new int[]{1, 11, 12, 13, 5, 6, 7, 8, 9, 10}, GameState.getCapabilities(GameState.getActiveSide()));
               GuiManager.getInstance().setCommands(commands, CommandCenter.cmdKeys, CommandCenter.subPanels, 2);
               GuiManager.getInstance().commandBar.addListener(this);
               GuiManager.getInstance().activateCommand(this);
               GuiManager.getInstance().hud.layout();
               commandMode = true;
               this.key9Held = false;
               MapView.getInstance().invalidate((MapView.focusX >> 4) - 1, (MapView.focusY >> 4) - 1, (MapView.focusX >> 4) + 1, (MapView.focusY >> 4) + 1);
               break;
            }

            // Shows the minimap and zeroes the selection square.
            if ((keyCode & 1) == 1 && GameCanvas.isKeyDown(268435456)) {
               CursorSprite.squareHalfSize = 0;
               this.invalidateSquareEdges();
               GuiManager.getInstance().showMinimap();
               break;
            }

            // Store and recall group modes exclude each other. Either one makes the number keys
            // store or recall groups through tryCommandGroup.
            if ((keyCode & 1) == 1 && GameCanvas.isKeyDown(524288)) {
               closeCommandBar();
               storeGroupMode = true;
               recallGroupMode = false;
               CursorSprite.squareHalfSize = 0;
               this.invalidateSquareEdges();
               break;
            }

            if ((keyCode & 1) == 1 && GameCanvas.isKeyDown(1048576)) {
               closeCommandBar();
               recallGroupMode = true;
               storeGroupMode = false;
               CursorSprite.squareHalfSize = 0;
               this.invalidateSquareEdges();
               break;
            }

            // Uses group 1 when a store or recall mode is pending; otherwise the key selects or
            // cycles single units on screen.
            if ((keyCode & 1) == 1 && GameCanvas.isKeyDown(1024)) {
               if (!this.tryCommandGroup(1)) {
                  CursorSprite.squareHalfSize = 0;
                  this.invalidateSquareEdges();
                  // The first press selects the first active friendly unit on screen; later
                  // presses cycle from the selected unit.
                  if (!selectionStarted) {
                     resetSelection();
                     clearSelection(selection);
                     groupSelected = false;
                     groupMoveOrder = false;
                     selectionStarted = true;

                     // Only active friendly units inside the screen area, with the bounds counted
                     // as inside, are candidates.
                     for(int i = 0; i < units.size(); ++i) {
                        Actor unit;
                        if ((unit = (Actor)units.elementAt(i)).active && unit.friendly && unit.worldX >= MapView.viewX && unit.worldX <= MapView.viewX + screenWidth && unit.worldY >= MapView.viewY && unit.worldY <= MapView.viewY + screenHeight) {
                           this.endSquareMode(true);
                           unit.select();
                           selectedUnit = unit;
                           // Setting i to units.size() stops the loop after the first match.
                           i = units.size();
                        }
                     }
                     break;
                  }

                  // cycle to the next own unit on screen after the selected one
                  int index = selectedUnit.index;

                  for(int i = 0; i < units.size(); ++i) {
                     // The index wraps from the last unit to 0, and the loop runs at most
                     // units.size() times. With 5 units and index 3 it checks 4, 0, 1, 2, 3.
                     // An actor's index is used as the index into units here and throughout this class.
                     index = index < units.size() - 1 ? index + 1 : 0;
                     Actor unit;
                     if ((unit = (Actor)units.elementAt(index)).friendly && unit.worldX >= MapView.viewX && unit.worldX <= MapView.viewX + screenWidth && unit.worldY >= MapView.viewY && unit.worldY <= MapView.viewY + screenHeight && !unit.selected && unit.active) {
                        // Right after addToGroup ran, units already selected keep their flags and
                        // the new unit is selected beside them. groupSelected is then cleared, so
                        // the next press resets the selection again.
                        if (!groupSelected) {
                           resetSelection();
                           clearSelection(selection);
                        }

                        groupSelected = false;
                        this.endSquareMode(true);
                        unit.select();
                        selectedUnit = unit;
                        i = units.size();
                     }
                  }
               }
               break;
            }

            // Uses group 3, or selects by unit class: each press moves to the next of classes 2 to
            // 5 that has a friendly unit on screen and selects every such unit of that class.
            if ((keyCode & 1) == 1 && GameCanvas.isKeyDown(4096)) {
               if (!this.tryCommandGroup(3)) {
                  CursorSprite.squareHalfSize = 0;
                  this.invalidateSquareEdges();
                  resetSelection();
                  this.endSquareMode(true);
                  this.resetAfterInput();
                  byte start;
                  // start is where the cycle stops. After a key release the cycle is 1 and start
                  // becomes 2, so a press checks class 3, then 4, then 5, and finally 2 before
                  // giving up.
                  if ((start = selectionCycle) == 1) {
                     start = 2;
                  }

                  boolean picked = false;

                  // try each unit class in turn until one is on screen
                  do {
                     // Classes wrap from 5 back to 2. Class k matches sprite indices k - 2, k + 2
                     // and k + 6; for example, class 3 matches 1, 5 and 9.
                     selectionCycle = (byte)(selectionCycle >= 5 ? 2 : selectionCycle + 1);

                     for(int i = 0; i < units.size(); ++i) {
                        Actor unit;
                        if ((unit = (Actor)units.elementAt(i)).active && unit.friendly && unit.worldX >= MapView.viewX && unit.worldX <= MapView.viewX + screenWidth && unit.worldY >= MapView.viewY && unit.worldY <= MapView.viewY + screenHeight) {
                           boolean matches = false;
                           switch(selectionCycle) {
                           case 2:
                              if (unit.getSpriteIndex() == 0 || unit.getSpriteIndex() == 4 || unit.getSpriteIndex() == 8) {
                                 matches = true;
                              }
                              break;
                           case 3:
                              if (unit.getSpriteIndex() == 1 || unit.getSpriteIndex() == 5 || unit.getSpriteIndex() == 9) {
                                 matches = true;
                              }
                              break;
                           case 4:
                              if (unit.getSpriteIndex() == 2 || unit.getSpriteIndex() == 6 || unit.getSpriteIndex() == 10) {
                                 matches = true;
                              }
                              break;
                           case 5:
                              if (unit.getSpriteIndex() == 3 || unit.getSpriteIndex() == 7 || unit.getSpriteIndex() == 11) {
                                 matches = true;
                              }
                              break;
                           default:
                              break;
                           }

                           if (matches) {
                              unit.select();
                              selectedUnit = unit;
                              picked = true;
                              // Each matching unit is also appended to selection, so the HUD lists
                              // the whole class.
                              addToGroup(selectedUnit.index, selection);
                           }
                        }
                     }
                  } while(selectionCycle != start && !picked);
               }
               break;
            }

            // Uses group 9, or selects every friendly unit on screen. The same key code is timed
            // by the command bar's hold check.
            if ((keyCode & 1) == 1 && GameCanvas.isKeyDown(262144)) {
               if (!this.tryCommandGroup(9)) {
                  resetSelection();
                  this.endSquareMode(true);
                  this.resetAfterInput();
                  // Selects every active friendly unit on screen into the selection list.
                  ScriptRunner.objectiveDone = true;

                  for(int i = 0; i < units.size(); ++i) {
                     Actor unit;
                     if ((unit = (Actor)units.elementAt(i)).active && unit.friendly && unit.worldX >= MapView.viewX && unit.worldX <= MapView.viewX + screenWidth && unit.worldY >= MapView.viewY && unit.worldY <= MapView.viewY + screenHeight) {
                        unit.select();
                        selectedUnit = unit;
                        // selectedUnit ends as the last matching unit in the order of units.
                        addToGroup(unit.index, selection);
                     }
                  }
               }
               break;
            }

            // Uses group 0, or drops the whole selection and routes the HUD again.
            if ((keyCode & 1) == 1 && GameCanvas.isKeyDown(512)) {
               if (!this.tryCommandGroup(0)) {
                  resetSelection();
                  clearSelection(selection);
                  routeSelection();
                  this.resetAfterInput();
                  CursorSprite.squareHalfSize = 0;
                  this.invalidateSquareEdges();
               }
               break;
            }

            // Uses group 7, or centres on the selected unit and toggles follow mode. The centring
            // uses lastSelectedX and lastSelectedY.
            if ((keyCode & 1) == 1 && GameCanvas.isKeyDown(65536)) {
               if (!this.tryCommandGroup(7)) {
                  CursorSprite.squareHalfSize = 0;
                  this.invalidateSquareEdges();
                  centerOnSelectedUnit();
                  toggleFollowSelected();
               }
               break;
            }

            // Uses group 2, or starts panning up from now.
            if ((keyCode & 1) == 1 && GameCanvas.isKeyDown(2048)) {
               if (!this.tryCommandGroup(2)) {
                  MapView.getInstance().startPan(System.currentTimeMillis());
                  scrollingLeft = false;
                  scrollingRight = false;
                  scrollingUp = true;
                  scrollingDown = false;
                  this.resetAfterInput();
               }
               break;
            }

            // Uses group 4, or starts panning left.
            if ((keyCode & 1) == 1 && GameCanvas.isKeyDown(8192)) {
               if (!this.tryCommandGroup(4)) {
                  MapView.getInstance().startPan(System.currentTimeMillis());
                  scrollingLeft = true;
                  scrollingRight = false;
                  scrollingUp = false;
                  scrollingDown = false;
                  this.resetAfterInput();
               }
               break;
            }

            // Uses group 5, or acts as the action key.
            if ((keyCode & 1) == 1 && GameCanvas.isKeyDown(16384)) {
               if (!this.tryCommandGroup(5)) {
                  // A press that cancels a pending store or recall group mode does nothing else and
                  // returns false.
                  boolean cancelled = false;
                  if (recallGroupMode) {
                     recallGroupMode = false;
                     cancelled = true;
                  }

                  if (storeGroupMode) {
                     storeGroupMode = false;
                     cancelled = true;
                  }

                  if (cancelled) {
                     return false;
                  }

                  // Any action closes the command bar first.
                  closeCommandBar();
                  // Action key priority: a hovered hero with index above 1, then empty ground
                  // (grow the square or send a move order), then an attack on a target that is not
                  // friendly, then selecting the friendly unit under the cursor, then a move
                  // order onto it.
                  if (heroSelected && currentTarget.index > 1) {
                     orderControlPoint(currentTarget);
                     break;
                  }

                  if (!targetFound && !heroSelected) {
                     // squareMode is true after any resetSelection. A press on empty ground
                     // therefore grows the selection square until a key release with units picked,
                     // or endSquareMode, clears it.
                     if (squareMode) {
                        this.growSelectionSquare();
                     } else if (selectedGroup == -1 && selection.size() <= 1) {
                        singleMoveOrder = true;
                     } else {
                        groupMoveOrder = true;
                     }

                     // State 5 marks the cursor as having given an order. updateGame then stops
                     // choosing the cursor state and repaints around the marker and focus instead.
                     if (CursorSprite.state != 5) {
                        CursorSprite.state = 5;
                     }
                     break;
                  }

                  if (!currentTarget.friendly && (selectedGroup != -1 || selection.size() > 0 || selectedUnit.selected)) {
                     // slot stays 0 for a unit target, which is then compared by its index. A
                     // tile target is addressed by its SlotMath slot. An attack is resent only
                     // when the unit has no target or a different one, so repeated presses do not
                     // flood the network.
                     short slot = 0;
                     if (!currentTarget.isUnit) {
                        slot = SlotMath.toTileCode(currentTarget.index);
                     }

                     // Attack orders go to the lone selected unit; failing that, to each unit in
                     // the selection list; failing that, to each member of the recalled group.
                     if (selectedGroup == -1 && selection.size() <= 0) {
                        if (selectedUnit.selected) {
                           short target;
                           // Example: a unit already targeting unit 12 is not sent again when the
                           // target is unit 12. It is sent when it has no target (-1) or when it
                           // targets a different unit or tile slot.
                           if ((target = Actor.targetOf(selectedUnit.index)) == -1 || slot == 0 && target != currentTarget.getIndex() || slot != 0 && target != slot) {
                              MoveController.getInstance().queueTarget(selectedUnit.index, currentTarget.isUnit ? currentTarget.index : slot);
                           }

                           ((Actor)units.elementAt(selectedUnit.index)).select();
                        }
                     } else if (selection.size() > 0) {
                        for(int i = 0; i < selection.size(); ++i) {
                           short id = ((Actor)selection.elementAt(i)).index;
                           short target;
                           if ((target = Actor.targetOf(id)) == -1 || slot == 0 && target != currentTarget.getIndex() || slot != 0 && target != slot) {
                              MoveController.getInstance().queueTarget(id, currentTarget.isUnit ? currentTarget.index : slot);
                           }
                        }
                     } else if (selectedGroup != -1) {
                        for(int i = 0; i < savedGroups[selectedGroup].size(); ++i) {
                           short id = ((Actor)savedGroups[selectedGroup].elementAt(i)).index;
                           short target;
                           if ((target = Actor.targetOf(id)) == -1 || slot == 0 && target != currentTarget.getIndex() || slot != 0 && target != slot) {
                              MoveController.getInstance().queueTarget(id, currentTarget.isUnit ? currentTarget.index : slot);
                           }
                        }
                     }

                     selectionDirty = false;
                     break;
                  }

                  // Acting on a friendly unit under the cursor replaces the whole selection with
                  // that unit alone.
                  if (targetFound && currentTarget.friendly) {
                     resetSelection();
                     clearSelection(selection);
                     groupMoveOrder = false;
                     selectionStarted = true;
                     this.endSquareMode(true);
                     ((Actor)units.elementAt(currentTarget.index)).select();
                     selectedUnit = currentTarget;
                     groupSelected = false;
                     break;
                  }

                  // A friendly hero that reaches this point has index 0 or 1, since higher ones
                  // were handled above; the press gives a move order toward it.
                  if (heroSelected && currentTarget.friendly) {
                     if (selectedGroup == -1 && selection.size() <= 1) {
                        singleMoveOrder = true;
                        break;
                     }

                     groupMoveOrder = true;
                  }
               }
               break;
            }

            // Uses group 6, or starts panning right.
            if ((keyCode & 1) == 1 && GameCanvas.isKeyDown(32768)) {
               if (!this.tryCommandGroup(6)) {
                  MapView.getInstance().startPan(System.currentTimeMillis());
                  scrollingLeft = false;
                  scrollingRight = true;
                  scrollingUp = false;
                  scrollingDown = false;
                  this.resetAfterInput();
               }
               break;
            }

            // Uses group 8, or starts panning down.
            if ((keyCode & 1) == 1 && GameCanvas.isKeyDown(131072)) {
               if (!this.tryCommandGroup(8)) {
                  MapView.getInstance().startPan(System.currentTimeMillis());
                  scrollingLeft = false;
                  scrollingRight = false;
                  scrollingUp = false;
                  scrollingDown = true;
                  this.resetAfterInput();
               }
               break;
            }

            // The four pan keys below have no group number. They close the command bar, pan, and
            // cancel any store or recall mode.
            if ((keyCode & 1) == 1 && GameCanvas.isKeyDown(2097153)) {
               closeCommandBar();
               MapView.getInstance().startPan(System.currentTimeMillis());
               scrollingLeft = false;
               scrollingRight = false;
               scrollingUp = true;
               scrollingDown = false;
               this.resetAfterInput();
               if (recallGroupMode) {
                  recallGroupMode = false;
               }

               if (storeGroupMode) {
                  storeGroupMode = false;
               }
               break;
            }

            if ((keyCode & 1) == 1 && GameCanvas.isKeyDown(8388612)) {
               closeCommandBar();
               MapView.getInstance().startPan(System.currentTimeMillis());
               scrollingLeft = true;
               scrollingRight = false;
               scrollingUp = false;
               scrollingDown = false;
               this.resetAfterInput();
               if (recallGroupMode) {
                  recallGroupMode = false;
               }

               if (storeGroupMode) {
                  storeGroupMode = false;
               }
               break;
            }

            if ((keyCode & 1) == 1 && GameCanvas.isKeyDown(16777224)) {
               closeCommandBar();
               MapView.getInstance().startPan(System.currentTimeMillis());
               scrollingLeft = false;
               scrollingRight = true;
               scrollingUp = false;
               scrollingDown = false;
               this.resetAfterInput();
               if (recallGroupMode) {
                  recallGroupMode = false;
               }

               if (storeGroupMode) {
                  storeGroupMode = false;
               }
               break;
            }

            if ((keyCode & 1) == 1 && GameCanvas.isKeyDown(4194306)) {
               closeCommandBar();
               MapView.getInstance().startPan(System.currentTimeMillis());
               scrollingLeft = false;
               scrollingRight = false;
               scrollingUp = false;
               scrollingDown = true;
               this.resetAfterInput();
               if (recallGroupMode) {
                  recallGroupMode = false;
               }

               if (storeGroupMode) {
                  storeGroupMode = false;
               }
               break;
            }

            // Same action logic as the 16384 key, but without a group number.
            if ((keyCode & 1) == 1 && GameCanvas.isKeyDown(16)) {
               boolean cancelled = false;
               if (recallGroupMode) {
                  recallGroupMode = false;
                  cancelled = true;
               }

               if (storeGroupMode) {
                  storeGroupMode = false;
                  cancelled = true;
               }

               if (cancelled) {
                  return false;
               }

               closeCommandBar();
               if (heroSelected && currentTarget.index > 1) {
                  orderControlPoint(currentTarget);
                  break;
               }

               if (!targetFound && !heroSelected) {
                  if (squareMode) {
                     this.growSelectionSquare();
                  } else if (selectedGroup == -1 && selection.size() <= 1) {
                     singleMoveOrder = true;
                  } else {
                     groupMoveOrder = true;
                  }

                  if (CursorSprite.state != 5) {
                     CursorSprite.state = 5;
                  }
                  break;
               }

               if (!currentTarget.friendly && (selectedGroup != -1 || selection.size() > 0 || selectedUnit.selected)) {
                  short slot = 0;
                  if (!currentTarget.isUnit) {
                     slot = SlotMath.toTileCode(currentTarget.index);
                  }

                  if (selectedGroup == -1 && selection.size() <= 0) {
                     if (selectedUnit.selected) {
                        short target;
                        if ((target = Actor.targetOf(selectedUnit.index)) == -1 || slot == 0 && target != currentTarget.getIndex() || slot != 0 && target != slot) {
                           MoveController.getInstance().queueTarget(selectedUnit.index, currentTarget.isUnit ? currentTarget.index : slot);
                        }

                        ((Actor)units.elementAt(selectedUnit.index)).select();
                     }
                  } else if (selection.size() > 0) {
                     for(int i = 0; i < selection.size(); ++i) {
                        short id = ((Actor)selection.elementAt(i)).index;
                        short target;
                        if ((target = Actor.targetOf(id)) == -1 || slot == 0 && target != currentTarget.getIndex() || slot != 0 && target != slot) {
                           MoveController.getInstance().queueTarget(id, currentTarget.isUnit ? currentTarget.index : slot);
                        }
                     }
                  } else if (selectedGroup != -1) {
                     for(int i = 0; i < savedGroups[selectedGroup].size(); ++i) {
                        short id = ((Actor)savedGroups[selectedGroup].elementAt(i)).index;
                        short target;
                        if ((target = Actor.targetOf(id)) == -1 || slot == 0 && target != currentTarget.getIndex() || slot != 0 && target != slot) {
                           MoveController.getInstance().queueTarget(id, currentTarget.isUnit ? currentTarget.index : slot);
                        }
                     }
                  }

                  selectionDirty = false;
                  break;
               }

               if (targetFound && currentTarget.friendly) {
                  resetSelection();
                  clearSelection(selection);
                  groupMoveOrder = false;
                  selectionStarted = true;
                  this.endSquareMode(true);
                  ((Actor)units.elementAt(currentTarget.index)).select();
                  selectedUnit = currentTarget;
                  groupSelected = false;
                  break;
               }

               if (heroSelected && currentTarget.friendly) {
                  if (selectedGroup == -1 && selection.size() <= 1) {
                     singleMoveOrder = true;
                     break;
                  }

                  groupMoveOrder = true;
               }
               break;
            }

            // On a key release the class cycle restarts and panning stops. A square that has
            // selected units also leaves square mode, so the next action on empty ground gives a
            // move order instead of growing the square.
            if ((keyCode & 2) == 2 && GameCanvas.wasKeyReleased(434110991)) {
               selectionCycle = 1;
               MapView.endPan();
               if (squareMode && selection.size() > 0) {
                  squareMode = false;
               }
            }
            break;
         case 6:
            controller.setName("Controller.STATE_GAME_OVER");
            // Any key leaves game over. Type 1 returns to state 42. Type 2 is the campaign: a loss
            // retries, and a win with an end text shows that text first. Otherwise the next
            // mission starts, held back to the saved progress when this mission is past it. Other
            // types go to state 36.
            if ((keyCode & 1) == 1 && GameCanvas.isKeyDown(-1)) {
               TextRenderer.log("VKEY_ANY pressed");
               GameCanvas.stopSounds();
               if (resultType == 1) {
                  MenuScreen2.playBackgroundMusic();
                  controller.notifyHandler((byte)42);
                  GameStateController.resetAll();
                  GuiManager.reset();
                  break;
               }

               if (resultType == 2) {
                  if (!playerWon) {
                     MenuScreen2.contentPage = 0;
                     GameStateController.resetAll();
                     GuiManager.reset();
                     GameStateController.clearPending();
                     controller.notifyHandler((byte)50);
                     break;
                  }

                  if (MenuScreen2.currentMission.endText.length() > 0 && playerWon) {
                     MenuScreen2.contentPage = 7;
                     MenuScreen2.helpText = MenuScreen2.currentMission.endText;
                     // A win with an end text shows that text on content page 7 through state 17,
                     // before any next mission.
                     controller.notifyHandler((byte)17);
                     break;
                  }

                  // Example: on the campaign in progress, with missionProgress 2 and a current
                  // mission index of 4, the next start is mission 2 rather than 5.
                  if (MenuScreen2.currentCampaign.index == MenuScreen2.campaignProgress && MenuScreen2.currentMission.index > MenuScreen2.missionProgress) {
                     MenuScreen2.startCampaignMission(true, MenuScreen2.missionProgress);
                     break;
                  }

                  MenuScreen2.startCampaignMission(true, MenuScreen2.currentMission.index + 1);
                  break;
               }

               controller.notifyHandler((byte)36);
            }
            break;
         case 40:
            controller.setName("Controller.STATE_GAME_DISCONNECTED");
            // Any key shows message 68, resets the game and GUI state, and marks the match as type
            // 1.
            if ((keyCode & 1) == 1 && GameCanvas.isKeyDown(-1)) {
               TextRenderer.log("VKEY_ANY pressed");
               MenuScreen2.showMessage(TextTable.getText(68), 27);
               GameStateController.resetAll();
               GuiManager.reset();
               TextRenderer.log("VKEY_ANY pressed done");
               resultType = 1;
            }
            break;
         case 46:
            controller.setName("Controller.STATE_GAME_SURRENDER_CONFIRMATION");
            // With only two options, keys 4 and 8 both just flip the choice.
            if ((keyCode & 1) == 1 && GameCanvas.isKeyDown(4)) {
               surrenderSelected = !surrenderSelected;
               this.showSurrenderDialog();
               boolean enabled = true;
               if (MoveController.connectionMode == 0) {
                  enabled = false;
               }

               controller.setFlag((byte)4, enabled);
               break;
            }

            if ((keyCode & 1) == 1 && GameCanvas.isKeyDown(8)) {
               surrenderSelected = !surrenderSelected;
               this.showSurrenderDialog();
               boolean enabled = true;
               if (MoveController.connectionMode == 0) {
                  enabled = false;
               }

               controller.setFlag((byte)4, enabled);
               break;
            }

            // exitPause runs first, so a menu pause is added to totalPauseTime and the timers
            // restart before the state changes. Type 1 matches that surrender return to state 42;
            // other types send the surrender through MoveController, and every non-quitting path
            // resumes play.
            if ((keyCode & 1) == 1 && GameCanvas.isKeyDown(704659472)) {
               this.exitPause();
               if (resultType == 1) {
                  if (surrenderSelected) {
                     MenuScreen2.playBackgroundMusic();
                     controller.notifyHandler((byte)42);
                     GameStateController.resetAll();
                     GuiManager.reset();
                     break;
                  }

                  surrendering = false;
                  MapView.getInstance().needsRedraw = true;
                  controller.notifyHandler((byte)5);
                  break;
               }

               if (surrenderSelected) {
                  MoveController.getInstance().sendSurrender();
               }

               surrendering = false;
               MapView.getInstance().needsRedraw = true;
               controller.notifyHandler((byte)5);
            }
            break;
         case 52:
            controller.setName("Controller.STATE_GAME_MENU_PAUSE");
            // Moves up with wrap: from 0 the index goes to 2.
            if ((keyCode & 1) == 1 && GameCanvas.isKeyDown(1)) {
               --this.menuIndex;
               if (this.menuIndex < 0) {
                  this.menuIndex = 2;
               }

               boolean enabled = true;
               if (MoveController.connectionMode == 0) {
                  enabled = false;
               }

               controller.setFlag((byte)4, enabled);
               break;
            }

            // Moves down with wrap: from 2 the index goes to 0.
            if ((keyCode & 1) == 1 && GameCanvas.isKeyDown(2)) {
               ++this.menuIndex;
               if (this.menuIndex > 2) {
                  this.menuIndex = 0;
               }

               boolean enabled = true;
               if (MoveController.connectionMode == 0) {
                  enabled = false;
               }

               controller.setFlag((byte)4, enabled);
               break;
            }

            // Row 0 resumes play, row 1 flips sound and stays in the menu, row 2 opens the
            // surrender dialog.
            if ((keyCode & 1) == 1 && GameCanvas.isKeyDown(704659472)) {
               switch(this.menuIndex) {
               case 0:
                  this.exitPause();
                  controller.notifyHandler((byte)5);
                  break;
               case 1:
                  GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
                  boolean enabled = true;
                  if (MoveController.connectionMode == 0) {
                     enabled = false;
                  }

                  controller.setFlag((byte)4, enabled);
                  break;
               case 2:
                  controller.notifyHandler((byte)46);
                  break;
               default:
                  break;
               }
            }
            break;
         default:
            break;
         }

         if (!controller.active) {
            return true;
         }

         return false;
      } catch (Exception e) {
         TextRenderer.log(new StringBuffer().append("*** KEYS EXCEPTION HAPPENED AT KEYEVENT: ").append(keyCode).append(" AT STATE: ").append(state).toString());
         e.printStackTrace();
         return true;
      }
   }

   /**
    * Pausing applies only with connectionMode 1. It stops scrolling and sounds, and records the
    * start time for the pause total; the game hidden or shown during a pause keeps that start.
    */
   private void enterPause() {
      if (MoveController.connectionMode == 1 && !paused) {
         paused = true;
         this.pauseStartMillis = System.currentTimeMillis();
         scrollingLeft = false;
         scrollingRight = false;
         scrollingUp = false;
         scrollingDown = false;
         GameCanvas.stopSounds();
      }
   }

   /**
    * Adds the time since enterPause to totalPauseTime, then clears paused and restarts the timers.
    * With any connectionMode other than 1 it does nothing.
    */
   private void exitPause() {
      if (MoveController.connectionMode == 1) {
         if (this.pauseStartMillis > 0L) {
            long elapsed = System.currentTimeMillis() - this.pauseStartMillis;
            totalPauseTime += elapsed;
            TextRenderer.log(new StringBuffer().append("timeInGamePauseTotal: ").append(totalPauseTime).toString());
         }

         paused = false;
         resetPauseTimers();
      }
   }

   /**
    * Moves the last-time stamps of the move controller, its runner, every GUI widget and the menu
    * to now. Time measured from them therefore starts again after the pause instead of counting
    * it.
    */
   private static void resetPauseTimers() {
      if (MoveController.connectionMode == 1) {
         long now = System.currentTimeMillis();
         MoveController.getInstance().syncTime = now;
         MoveController.getInstance().session.runner.lastTimeMillis = now;

         for(int i = 0; i < GuiManager.getInstance().guiComponents.size(); ++i) {
            ((Widget)GuiManager.getInstance().guiComponents.elementAt(i)).timestamp = now;
         }

         GuiManager.getInstance().menu.lastTimeMillis = System.currentTimeMillis();
      }
   }

   /**
    * Starts or grows the selection square and selects every active friendly unit inside it.
    */
   private void growSelectionSquare() {
      // Each press rebuilds the selection: it is emptied here, and the loop below selects the
      // units inside the new square. With squareGrowth 16 and screenWidth 240 the size grows 16,
      // 32 and so on up to 112, where 224 is no longer below 240 - 32 = 208.
      resetSelection();
      clearSelection(selection);
      // the selection square grows by one step per press until it would leave the screen
      if ((CursorSprite.squareHalfSize = CursorSprite.squareHalfSize << 1 < screenWidth - (CursorSprite.squareGrowth << 1) ? CursorSprite.squareHalfSize + CursorSprite.squareGrowth : CursorSprite.squareHalfSize) == CursorSprite.squareGrowth) {
         // The first step, when the size equals squareGrowth, fixes the square's centre at the
         // current focus. Later presses keep that centre.
         this.squareCenterX = MapView.focusX;
         this.squareCenterY = MapView.focusY;
      }

      for(int i = 0; i < units.size(); ++i) {
         Actor unit;
         // The test uses a square of half-size squareHalfSize around the cursor, in screen
         // coordinates.
         if ((unit = (Actor)units.elementAt(i)).active && unit.friendly && unit.worldX - MapView.viewX >= CursorSprite.cursorX - CursorSprite.squareHalfSize && unit.worldX - MapView.viewX <= CursorSprite.cursorX + CursorSprite.squareHalfSize && unit.worldY - MapView.viewY >= CursorSprite.cursorY - CursorSprite.squareHalfSize && unit.worldY - MapView.viewY <= CursorSprite.cursorY + CursorSprite.squareHalfSize) {
            unit.select();
            selectedUnit = unit;
            addToGroup(unit.index, selection);
         }
      }

      this.invalidateSquareEdges();
   }

   /**
    * CursorSprite.paintedHalfSize holds the size last painted. When the size changes, the four one-tile
    * edges of that old square are repainted and the new size is stored, so a shrinking square
    * leaves no trace.
    */
   private void invalidateSquareEdges() {
      if (CursorSprite.squareHalfSize != CursorSprite.paintedHalfSize) {
         int size = CursorSprite.paintedHalfSize;
         // Shift binds looser than subtraction, so each bound is the centre plus or minus size,
         // shifted to tiles. Example: centre 200 and size 32 give columns 10 to 15 and a top strip
         // from row 10 to row 11.
         MapView.getInstance().invalidate(this.squareCenterX - size >> 4, this.squareCenterY - size >> 4, (this.squareCenterX + size >> 4) + 1, (this.squareCenterY - size >> 4) + 1);
         MapView.getInstance().invalidate(this.squareCenterX - size >> 4, this.squareCenterY + size >> 4, (this.squareCenterX + size >> 4) + 1, (this.squareCenterY + size >> 4) + 1);
         MapView.getInstance().invalidate(this.squareCenterX - size >> 4, this.squareCenterY - size >> 4, (this.squareCenterX - size >> 4) + 1, (this.squareCenterY + size >> 4) + 1);
         MapView.getInstance().invalidate(this.squareCenterX + size >> 4, this.squareCenterY - size >> 4, (this.squareCenterX + size >> 4) + 1, (this.squareCenterY + size >> 4) + 1);
         CursorSprite.paintedHalfSize = CursorSprite.squareHalfSize;
      }
   }

   /**
    * Acts only on tile actors with index above 1. An upgrading one gets sendRetreat and a repaint
    * of its C box. Others get sendUpgrade while tile field 7 is below levels[34] - 1.
    */
   private static void orderControlPoint(Actor target) {
      if (!target.isUnit && target.index > 1) {
         if (target.isUpgrading()) {
            MoveController.getInstance().sendRetreat((byte)target.getIndex());
            MapView.getInstance().invalidate((target.worldX >> 4) + target.tileCX1, (target.worldY >> 4) + target.tileCY1, (target.worldX >> 4) + target.tileCX2, (target.worldY >> 4) + target.tileCY2);
            return;
         }

         short level = TileAccess.readTileField((byte)target.getIndex(), 7);
         MapData config = GameState.getInstance().getConfig();
         if (level < config.levels[34] - 1) {
            MoveController.getInstance().sendUpgrade((byte)target.getIndex());
         }
      }
   }

   private static void toggleFollowSelected() {
      followSelected = !followSelected;
   }

   /**
    * Lets other classes switch follow mode off without toggling it.
    */
   public static void clearFollowSelected() {
      followSelected = false;
   }

   /**
    * Paints by layer. Layer 1 draws the map, cursor and selection square; layer 2 draws the GUI;
    * layer 4 draws the dialog or pause menu of the non-play states. The result is true while
    * controller.active is false.
    */
   public final boolean paintItem(Graphics graphics, byte layer, byte state) {
      try {
         controller.active = false;
         switch(state) {
         case 3:
            controller.setName("Controller.STATE_GAME_LOADING");
            break;
         case 5:
            controller.setName("Controller.STATE_SERVER_GAME");
         // Cases 5 to 52 fall through to the shared painting code below, each setting a name on
         // the way.
         case 39:
            controller.setName("Controller.STATE_GAME_PAUSE");
         case 6:
            controller.setName("Controller.STATE_GAME_OVER");
         case 40:
            controller.setName("Controller.STATE_GAME_DISCONNECTED");
         case 43:
            controller.setName("Controller.STATE_GAME_TUTORIAL_DIALOG");
         case 46:
            controller.setName("Controller.STATE_GAME_SURRENDER_CONFIRMATION");
         case 52:
            controller.setName("Controller.STATE_GAME_MENU_PAUSE");
            if (layer != 0) {
               if (layer == 1) {
                  graphics.setClip(0, 0, MapView.getInstance().viewWidth, MapView.getInstance().viewHeight);
                  MapView.getInstance().paint(graphics);
                  // The cursor is hidden while the map animates, while the command bar is open in
                  // command mode, after an ending script starts, and while a script runs.
                  if (!MapView.getInstance().isAnimating() && (!commandMode || !GuiManager.getInstance().commandBar.isOpen()) && !superweaponFired && !ScriptRunner.inScript) {
                     CursorSprite.paint(graphics);
                  }

                  int size;
                  // The square is drawn dotted, stroke style 1, around the stored centre with a
                  // side of twice squareHalfSize; the solid stroke is restored afterwards.
                  if ((size = CursorSprite.squareHalfSize) > 0) {
                     graphics.setStrokeStyle(1);
                     graphics.setColor(16737792);
                     graphics.drawRect(this.squareCenterX - MapView.viewX - size, this.squareCenterY - MapView.viewY - size, size << 1, size << 1);
                     graphics.setStrokeStyle(0);
                  }

                  // The clip is restored to the whole screen for the later layers.
                  graphics.setClip(0, 0, TextRenderer.screenWidth, TextRenderer.screenHeight);
               } else if (layer == 2) {
                  GuiManager.getInstance().paint(graphics);
               } else if (layer == 4 && (state == 39 || state == 6 || state == 40 || state == 43 || state == 46 || state == 52)) {
                  boolean showDialog = true;
                  switch(state) {
                  case 39:
                  case 46:
                  case 52:
                     // After an ending script starts, the pause, surrender and menu dialogs are
                     // not painted; the game-over, disconnect and tutorial dialogs still are.
                     if (superweaponFired) {
                        showDialog = false;
                     }
                     break;
                  default:
                     break;
                  }

                  if (state == 52) {
                     graphics.setFont(this.font);
                     this.fontHeight = this.font.getHeight();
                     // The three-line menu is centred vertically on TextRenderer.centerY with 10
                     // pixels of padding. A font height of 16 puts it 24 pixels above centerY
                     // in a 68-pixel box.
                     int y = TextRenderer.centerY - this.fontHeight * 3 / 2;
                     // The black band spans the full width. The selected row is drawn in the
                     // highlight colour and the other rows in white, centred with anchor 17,
                     // HCENTER | TOP.
                     graphics.setColor(-16777216);
                     graphics.fillRect(0, y - 10, TextRenderer.screenWidth, this.fontHeight * 3 + 20);
                     graphics.setColor(this.menuIndex == 0 ? -4523 : -1);
                     graphics.drawString(TextTable.getText(91), TextRenderer.centerX, y, 17);
                     int soundY = y + this.fontHeight;
                     graphics.setColor(this.menuIndex == 1 ? -4523 : -1);
                     // The sound row puts text 30 or 31 after text 29, depending on
                     // GameCanvas.soundEnabled.
                     graphics.drawString(new StringBuffer().append(TextTable.getText(29)).append(" ").append(GameCanvas.soundEnabled ? TextTable.getText(30) : TextTable.getText(31)).toString(), TextRenderer.centerX, soundY, 17);
                     int quitY = soundY + this.fontHeight;
                     graphics.setColor(this.menuIndex == 2 ? -4523 : -1);
                     graphics.drawString(TextTable.getText(92), TextRenderer.centerX, quitY, 17);
                  } else if (showDialog && this.hasMessage) {
                     TextRenderer renderer;
                     // lineCounts[0] comes from the layout done in updateMessage.
                     int lines = (renderer = TextRenderer.getInstance()).lineCounts[0];
                     this.fontHeight = graphics.getFont().getHeight();
                     // The box is sized by the line count from the last layout. Four lines at 16
                     // pixels start 32 pixels above centerY in an 84-pixel box.
                     int y = TextRenderer.centerY - this.fontHeight * lines / 2;
                     graphics.setColor(-16777216);
                     graphics.fillRect(0, y - 10, TextRenderer.screenWidth, this.fontHeight * lines + 20);
                     renderer.drawText(graphics, null, 0, y, TextRenderer.screenWidth, this.fontHeight * lines, 4744, (byte)0);
                     if (state == 43) {
                        // In the tutorial dialog an image is anchored by its bottom-right corner
                        // (40 is BOTTOM | RIGHT), two pixels inside the lower right of the box.
                        graphics.drawImage(((ScreenManager)GameCanvas.engine).loadImage("dia_arrow"), TextRenderer.screenWidth - 2, y - 10 + this.fontHeight * lines + 20 - 2, 40);
                     }
                  }
               }
            }
            break;
         default:
            break;
         }

         if (!controller.active) {
            return true;
         }

         return false;
      } catch (Exception e) {
         // Rendering errors are logged, and the paint is reported as done.
         TextRenderer.log("*** RENDERING EXCEPTION HAPPENED");
         e.printStackTrace();
         return true;
      }
   }

   /**
    * Zeroes row 0 of the renderer's tag info and parses the tags of messageText into that row. It
    * then records whether any text is left and lays the text out across the screen width.
    * paintItem reads the resulting line count.
    */
   private void updateMessage() {
      TextRenderer renderer;
      int length = (renderer = TextRenderer.getInstance()).tagInfo[0].length;

      for(int i = 0; i < length; ++i) {
         renderer.tagInfo[0][i] = 0;
      }

      String text = renderer.parseTags(this.messageText.toString(), (byte)0);
      this.hasMessage = text.length() > 0;
      renderer.layoutText(text, TextRenderer.screenWidth, 648, (byte)0);
   }

   /**
    * Ends the cycling of the 1024 key so its next press starts over, and switches follow mode off.
    */
   private void resetAfterInput() {
      if (selectionStarted) {
         selectionStarted = false;
      }

      if (followSelected) {
         toggleFollowSelected();
      }
   }

   /**
    * Deselects every unit and repaints those on screen. It then sets squareMode, so the next
    * action press on empty ground grows a new square.
    */
   private static void resetSelection() {
      for(int i = 0; i < units.size(); ++i) {
         Actor unit;
         (unit = (Actor)units.elementAt(i)).selected = false;
         if (unit.isOnScreen()) {
            MapView.getInstance().invalidate((unit.worldX >> 4) + unit.tileBX1, (unit.worldY >> 4) + unit.tileBY1, (unit.worldX >> 4) + unit.tileBX2, (unit.worldY >> 4) + unit.tileBY2);
         }
      }

      // The HUD is routed after every unit's flag has been cleared, so its selected-unit case
      // cannot match any unit held in units.
      routeSelection();
      if (currentTarget != null) {
         currentTarget.selected = false;
      }

      if (selectedUnit != null) {
         selectedUnit.selected = false;
      }

      targetFound = false;
      heroSelected = false;
      squareMode = true;
   }

   /**
    * Puts the unit's last seen position, shifted right by its offsetX, at the screen centre.
    * Example: lastSelectedX 600, offsetX 8 and halfScreenWidth 120 give origin 488 and focus 608.
    */
   private static void centerOnSelectedUnit() {
      MapView.getInstance().setOrigin(lastSelectedX + selectedUnit.offsetX - halfScreenWidth, lastSelectedY - halfScreenHeight);
      MapView.getInstance().centerAt(lastSelectedX + selectedUnit.offsetX, lastSelectedY);
      CursorSprite.instance.setPosition(MapView.focusX - MapView.viewX, MapView.focusY - MapView.viewY);
   }

   /**
    * Appends the unit at index unless the list already holds it, then sets groupSelected and shows
    * the list in the HUD. Index -1 or a null list does nothing; otherwise the HUD is refreshed
    * even when nothing was added.
    */
   private static void addToGroup(int index, Vector list) {
      boolean present = false;
      if (index != -1 && list != null) {
         if (list.contains(units.elementAt(index))) {
            present = true;
         }

         if (!present) {
            list.addElement(units.elementAt(index));
         }

         groupSelected = true;
         GuiManager.getInstance().setItems(list, false);
      }
   }

   /**
    * Selects every member of a non-empty saved group; an empty group changes nothing. Because
    * resetSelection clears selectedUnit's flag first, selectedUnit always ends as the group's
    * first member. Each member's tiles, from one column left to one column right and from two rows
    * above down to its own row, are repainted.
    */
   private void selectGroup(int group, Vector[] groups) {
      if (groups[group].size() > 0) {
         resetSelection();

         for(int i = 0; i < groups[group].size(); ++i) {
            Actor unit;
            (unit = (Actor)groups[group].elementAt(i)).select();
            if (!selectedUnit.selected) {
               selectedUnit = (Actor)groups[group].elementAt(i);
            }

            MapView.getInstance().invalidate((unit.worldX >> 4) - 1, (unit.worldY >> 4) - 2, (unit.worldX >> 4) + 1, unit.worldY >> 4);
         }

         tutorialSelecting = false;
         this.endSquareMode(true);
         GuiManager.getInstance().setGroups(group, groups);
         selectedGroup = group;
      }
   }

   /**
    * Empties the list and leaves every group mode: no recalled group, no pending store or recall,
    * and groupSelected cleared.
    */
   private static void clearSelection(Vector list) {
      list.removeAllElements();
      selectedGroup = -1;
      recallGroupMode = false;
      groupSelected = false;
      storeGroupMode = false;
   }

   /**
    * Returns false while the map animates or no mode is pending, so the key keeps its normal
    * meaning. Recall group mode recalls the group; store group mode stores the selection under
    * it and then selects it.
    */
   private boolean tryCommandGroup(int group) {
      if (MapView.getInstance().isAnimating()) {
         return false;
      }

      if (recallGroupMode) {
         CursorSprite.setState((byte)3);
         recallGroupMode = false;
         this.selectGroup(group, savedGroups);
         return true;
      }

      if (storeGroupMode) {
         CursorSprite.setState((byte)0);
         groupSelected = false;
         storeGroupMode = false;
         // selectedUnit is added first, so a single selected unit is stored even when the list was
         // empty.
         addToGroup(selectedUnit.index, selection);
         // store the current selection under the group number
         int count = selectedGroup == -1 ? selection.size() : units.size();
         // With no recalled group the selection list is copied; with one, every unit in units is
         // scanned for selected living units. Numbers of 10 and above only reset the selection and
         // show that group in the HUD.
         if (group < 10) {
            savedGroups[group].removeAllElements();

            for(int i = 0; i < count; ++i) {
               if (selectedGroup == -1) {
                  savedGroups[group].addElement(selection.elementAt(i));
               } else {
                  Actor unit;
                  // Dead units are left out of the saved group even while they are still selected.
                  if ((unit = (Actor)units.elementAt(i)).selected && unit.isAlive()) {
                     savedGroups[group].addElement(unit);
                  }
               }
            }

            // The list is emptied after saving, and selectGroup then selects again from the stored
            // copy.
            clearSelection(selection);
         } else {
            resetSelection();
            this.endSquareMode(true);
            GuiManager.getInstance().setGroups(group, savedGroups);
         }

         // Selecting the group right after storing makes it the recalled group and sets
         // selectedGroup.
         this.selectGroup(group, savedGroups);
         return true;
      }

      return false;
   }

   /**
    * Ends the square mode: size and centre go back to zero and the selection list is cleared. The
    * edge repaint must run before squareCenterX and squareCenterY are zeroed, or it would repaint the
    * wrong place.
    */
   private void endSquareMode(boolean force) {
      if (squareMode) {
         squareMode = false;
         CursorSprite.squareHalfSize = 0;
         this.invalidateSquareEdges();
         this.squareCenterX = 0;
         this.squareCenterY = 0;
         CursorSprite.paintedHalfSize = 0;
         clearSelection(selection);
      }
   }

   /**
    * originX carries the picked command and originY the key event bits. With the command center
    * not expanded, a pick runs at once. When expanded, picking a new command only shows its cost
    * and picking the same command again runs it; commands 9 and 10 act on the first pick.
    */
   public final void onAnchorChanged(Anchor anchor) {
      if (commandMode) {
         if (!CommandCenter.expanded) {
            this.runCommand(anchor.originX, anchor.originY);
            return;
         }

         if (CommandCenter.activeCommand != anchor.originX) {
            CommandCenter.clearCostCache();
            CommandCenter.activeCommand = anchor.originX;
            int capabilities = GameState.getCapabilities(GameState.getActiveSide());
            switch(anchor.originX) {
            case 1:
            case 2:
            case 3:
            case 4:
               // Command n checks capability bit n - 1, so command 6 needs bit 5.
               if (UnitData.isBitSet(capabilities, anchor.originX - 1)) {
                  CommandCenter.showCost((byte)1, (byte)anchor.originX);
               }
               break;
            case 5:
               if (UnitData.isBitSet(capabilities, anchor.originX - 1)) {
                  CommandCenter.showCost((byte)2, (byte)5);
               }
               break;
            case 6:
            case 7:
               if (UnitData.isBitSet(capabilities, anchor.originX - 1)) {
                  CommandCenter.showCost((byte)3, (byte)anchor.originX);
               }
               break;
            case 8:
               if (UnitData.isBitSet(capabilities, anchor.originX - 1)) {
                  CommandCenter.showCost((byte)4, (byte)8);
               }
               break;
            case 9:
               CommandCenter.clearCostCache();
               CommandCenter.activeCommand = -2;
               surrendering = true;
               this.enterPause();
               controller.notifyHandler((byte)52);
               break;
            case 10:
               CommandCenter.clearCostCache();
               CommandCenter.activeCommand = -2;
               MoveController.getInstance().sendExit();
               break;
            default:
               break;
            }

            int keyState;
            // On a preview pick, the pick's key bits also drive the hold timer of the 262144 key:
            // a press starts it and a release stops it.
            if (((keyState = anchor.originY) & 1) != 1 || !GameCanvas.isKeyDown(262144)) {
               if ((keyState & 2) == 2 && GameCanvas.wasKeyReleased(262144)) {
                  TextRenderer.log("key released on 9");
                  this.key9Held = false;
               }

               return;
            }

            TextRenderer.log("key pressed on 9");
            this.key9PressTime = System.currentTimeMillis();
            this.key9Held = true;
         } else {
            CommandCenter.activeCommand = -2;
            this.runCommand(anchor.originX, anchor.originY);
         }
      }
   }

   /**
    * Clears the cost preview and sends the command with its group number: 1 for commands 1 to 4, 2
    * for 5, 3 for 6 and 7, 4 for 8. Each is sent only if the side has the matching capability bit.
    * Command 9 opens the menu pause with surrendering set, and 10 sends an exit. The key bits then
    * update the hold timer.
    */
   private void runCommand(int command, int keyState) {
      CommandCenter.clearCostCache();
      int capabilities = GameState.getCapabilities(GameState.getActiveSide());
      switch(command) {
      case 1:
      case 2:
      case 3:
      case 4:
         if (UnitData.isBitSet(capabilities, command - 1)) {
            MoveController.getInstance().sendCommand((byte)1, (byte)command);
         }
         break;
      case 5:
         if (UnitData.isBitSet(capabilities, command - 1)) {
            MoveController.getInstance().sendCommand((byte)2, (byte)5);
         }
         break;
      case 6:
      case 7:
         if (UnitData.isBitSet(capabilities, command - 1)) {
            MoveController.getInstance().sendCommand((byte)3, (byte)command);
         }
         break;
      case 8:
         if (UnitData.isBitSet(capabilities, command - 1)) {
            MoveController.getInstance().sendCommand((byte)4, (byte)8);
         }
         break;
      case 9:
         CommandCenter.activeCommand = -2;
         surrendering = true;
         this.enterPause();
         controller.notifyHandler((byte)52);
         break;
      case 10:
         MoveController.getInstance().sendExit();
         break;
      default:
         break;
      }

      if ((keyState & 1) == 1 && GameCanvas.isKeyDown(262144)) {
         TextRenderer.log("key pressed on 9");
         this.key9PressTime = System.currentTimeMillis();
         this.key9Held = true;
         return;
      }

      if ((keyState & 2) == 2 && GameCanvas.wasKeyReleased(262144)) {
         TextRenderer.log("key released on 9");
         this.key9Held = false;
      }
   }

   /**
    * Closes the command bar and leaves command mode if it was open.
    */
   private static void closeCommandBar() {
      if (commandMode && GuiManager.getInstance().commandBar.isOpen()) {
         commandMode = false;
         GuiManager.getInstance().clearCommands();
      }
   }

   /**
    * Routes the HUD and forces a redraw, then sets the flags by state. Play with a result clears
    * flags 0, 1, 2 and 4; states 6, 40, 43 and 46 set them; 39 leaves them alone. Any other state,
    * including play without a result, pauses and asks for the menu-pause state 52.
    */
   public final void onEnter(byte state) {
      routeSelection();
      MapView.getInstance().needsRedraw = true;
      switch(state) {
      case 5:
         if (GameState.getMatchEnd() != 0) {
            controller.setFlag((byte)0, false);
            controller.setFlag((byte)2, false);
            controller.setFlag((byte)1, false);
            controller.setFlag((byte)4, false);
            return;
         }
         break;
      case 6:
      case 40:
      case 43:
      case 46:
         controller.setFlag((byte)0, true);
         controller.setFlag((byte)2, true);
         controller.setFlag((byte)1, true);
         controller.setFlag((byte)4, true);
         return;
      case 39:
         return;
      default:
         break;
      }

      this.enterPause();
      controller.notifyHandler((byte)52);
   }

   /**
    * Play without a result, and any state not listed, pauses and asks for state 52. Play with a
    * result returns at once and leaves the flags untouched. Every other path ends with flags 0, 1,
    * 2 and 4 set.
    */
   public final void onExit(byte state) {
      switch(state) {
      case 5:
         if (GameState.getMatchEnd() != 0) {
            return;
         }
      default:
         this.enterPause();
         controller.notifyHandler((byte)52);
         break;
      case 6:
      case 39:
      case 40:
      case 43:
      case 46:
         break;
      }

      controller.setFlag((byte)0, true);
      controller.setFlag((byte)2, true);
      controller.setFlag((byte)1, true);
      controller.setFlag((byte)4, true);
   }
}
