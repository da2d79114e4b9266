/*
 * Runs a game state machine. A subclass schedules a handler and a listener with setTransition and
 * setListener. changeState then swaps them in under a lock, sends the old handler exit (mode 3)
 * and the new one enter (mode 1), and on every call sends update (mode 2) and any counted key
 * events. Handlers check the mode with tryEnter, tryUpdate and tryExit, which also log the first
 * round after a change. Listener painting goes item by item through a dirty bit mask that setFlag
 * raises and paint clears.
 */
package core;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public abstract class GameState {

	/**
	 * Guards the pending fields, so a transition scheduled from another thread is applied whole by
	 * changeState.
	 */
	private Object lock = new Object();

	protected Hashtable attributes;
	public boolean active;
	/**
	 * Lets setName store one name per handler notification; notifyHandler raises it before each
	 * handleEvent call.
	 */
	private boolean namePending;
	/**
	 * Raised by each transition and lowered by the first logged update, so only the exit, enter
	 * and first update after a change are logged.
	 */
	private boolean updatePending;

	/** The state handlers currently operating upon this state **/
	private String name;
	private byte stateId;
	private KeyMatcher currentHandler;
	private StateListener currentListener;

	/** The state handler that has been scheduled for transition **/
	private byte pendingId;
	/**
	 * A non-null pending handler is what makes changeState perform a transition; it is cleared
	 * once applied.
	 */
	private KeyMatcher pendingHandler;
	private StateListener pendingListener;

	public int loadStage;

	/** The set of dynamic items **/
	private int bitCount;
	/**
	 * Bits of items that drop out of dirtyMask after the next paint.
	 */
	private int clearMask;
	/**
	 * Bit i set means item i is painted by the next paint.
	 */
	private int dirtyMask;
	private int bitMask;

	protected abstract void update();

	public GameState() {

		attributes = new Hashtable();
		active = false;
		namePending = false;

		bitCount = 6;
		dirtyMask = 0;
		clearMask = 0;
		bitMask = 1;

		stateId = 0;
		pendingId = 0;
	}

	protected final void setTransition(byte id, KeyMatcher handler) {
		synchronized (lock) {
			pendingId = id;
			pendingHandler = handler;
		}
	}

	protected final void setListener(StateListener listener) {
		synchronized (lock) {
			pendingListener = listener;
		}
	}

	public final void changeState() {
		if (pendingHandler != null) {

			synchronized (lock) {

				TextRenderer.log("Changing State");
				TextRenderer.getInstance().clearText();


				// Clear the item flags
				dirtyMask = 0;
				clearMask = 0;

				// Let the current handler leave its state
				updatePending = true;
				// Exit must reach the old handler with the old stateId, so it comes before the
				// swap.
				notifyHandler((byte) 3);

				// Reset the game's timer
				GameCanvas.resetTickTimer();

				stateId = pendingId;
				currentHandler = pendingHandler;
				// Enter is sent once the new handler and id are in place, but before the new
				// listener is installed.
				notifyHandler((byte) 1);
				currentListener = pendingListener;

				pendingHandler = null;
				pendingListener = null;

			}
		}

		// Sent on every call, so a transition is followed by an update in the same call.
		notifyHandler((byte) 2);

		// The key counters are zeroed after dispatch, so each batch reaches the handler once; 1
		// marks presses, 2 releases.
		if (GameCanvas.keysDown > 0) {
			currentHandler.handleKeys(1, stateId);
			GameCanvas.keysDown = 0;
		}

		if (GameCanvas.keysReleased > 0) {
			currentHandler.handleKeys(2, stateId);
			GameCanvas.keysReleased = 0;
		}
	}

	private void notifyHandler(byte mode) {
		if (currentHandler == null)
			return;

		namePending = true;
		// A handler that returns false for the current stateId gets the same mode again with id -1
		// as a fallback.
		if ((!currentHandler.handleEvent(mode, stateId))) {
			namePending = true;
			currentHandler.handleEvent(mode, (byte) (-1));

		}
	}

	/**
	 * Each try method returns true only when mode is its own code: 1 enter, 2 update, 3 exit.
	 */
	public final boolean tryEnter(byte mode) {
		if (mode == 1) {
			logTransition(mode);
			return true;
		}

		return false;
	}

	public final boolean tryUpdate(byte mode) {
		if (mode == 2) {
			logTransition(mode);
			return true;
		}

		return false;
	}

	public final boolean tryExit(byte mode) {
		if (mode == 3) {
			logTransition(mode);
			return true;
		}

		return false;
	}

	/**
	 * A second call within the same handler event is ignored, since the first one lowers
	 * namePending.
	 */
	public final void setName(String name) {
		if (namePending) {
			namePending = false;
			this.name = name;
		}
	}

	private void logTransition(byte mode) {
		if (updatePending) {

			if (mode == 1) {
				TextRenderer.log(name + ": enter");
			} else if (mode == 3) {
				TextRenderer.log(name + ": exit");

			} else if (mode == 2) {
				// Only the update lowers the flag, so exit and enter of a transition are both
				// logged before it.
				updatePending = false;
				TextRenderer.log(name + ": update");
			}
		}
	}

	public final void resetItems(int itemCount) {
		bitCount = 6;
	}

	public final void notifyEnter() {
		if(currentListener == null)
			return;
		currentListener.onEnter(stateId);
	}

	public final void notifyExit() {
		if(currentListener == null)
			return;
		currentListener.onExit(stateId);
	}

	public final void paint(Graphics g) {
		if(currentListener == null)
			return;

		// Only items 0 to bitCount-1 (six by default) are checked; flags set for higher items are
		// never painted.
		for (byte i = 0; i < bitCount; i++) {
			if ((((dirtyMask >> i) & bitMask) == 1)) {

				currentListener.paintItem(g, i, stateId);
			}
		}

		// Paint-once items drop out here: clearMask 0b100 and dirtyMask 0b101 leave 0b001.
		dirtyMask = dirtyMask & (~(clearMask));

	}

	public final void setFlag(byte item, boolean paintOnce) {
		// With paintOnce true the item is painted once and then cleared by paint; with false it is
		// painted every frame.
		if (paintOnce) {
			clearMask |= (1 << item);
		} else {
			clearMask &= ~(1 << item);
		}

		dirtyMask |= (1 << item);
	}

}
