/*
 * Application entry point. It keeps static handles to itself and to one GameCanvas, shows and
 * resumes the canvas on start, and pauses it when the platform pauses. quit stops it.
 */
package core;

import javax.microedition.lcdui.Display;

public final class MIDlet extends javax.microedition.midlet.MIDlet {

	private boolean shown = true;
	public static GameCanvas canvas;
	private boolean firstStart = true;
	public static MIDlet instance;

	public  MIDlet() {
		
		instance = this;
		
	}

	/**
	 * Called when the MIDlet is started. Creates the canvas on the first
	 * start, then shows and resumes it.
	 */
	protected final void startApp() {
		try {
			// The canvas is created on the first start only; starts after a pause reuse it.
			if(firstStart) {
				firstStart = false;
				
				canvas = new GameCanvas();
			}
			
			if(shown) {
				// Covers a start whose first creation threw and left canvas null.
				if(canvas == null)
					canvas = new GameCanvas();
	
				try {
					// Uses the static instance set by the constructor.
					Display.getDisplay(MIDlet.instance).setCurrent(canvas);
				} catch(Exception e) {
					e.printStackTrace();
				}
				canvas.resume();
			}
			
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	protected final void pauseApp() {
		if(canvas != null)
			canvas.pause();
	}

	protected final void destroyApp(boolean unconditional) throws javax.microedition.midlet.MIDletStateChangeException {
		
	}
	
	public static void quit() {
		if(MIDlet.canvas != null) {
			canvas.stop();
		}
	}
}
