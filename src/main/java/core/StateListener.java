/*
 * Callbacks GameState makes on the active state's listener.
 */
package core;

import javax.microedition.lcdui.Graphics;

public interface StateListener {

	/**
	 * Called by GameState.paint only for item numbers whose dirty bit is set; the result is not
	 * read there.
	 */
	public boolean paintItem(Graphics g, byte itemnum, byte stateid);

	public void onEnter(byte stateid);

	public void onExit(byte stateid);
	
}
