/*
 * Full-screen canvas that runs the game loop on its own thread. Each pass advances the engine
 * unless the canvas is paused, repaints synchronously, then sleeps to hold a 40 ms frame while
 * paying back oversleep from the previous frame. Frames are counted over one-second windows. Key
 * callbacks turn presses and releases into bit masks that isKeyDown and wasKeyReleased test. Sound
 * calls forward to the shared SoundManager and are gated by soundEnabled. stop ends the loop,
 * which then logs statistics and destroys the MIDlet.
 */
package core;

import app.game.ScreenManager;
import core.audio.SoundManager;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GameCanvas extends Canvas implements Runnable {

    public static GameState engine;
    public static boolean soundEnabled;
    public static boolean ready;

    /**
     * Target frame length: 1000 / 40 = 25 frames per second.
     */
    private long frameIntervalMs = 40L;
    /**
     * Both flags are volatile because stop, pause and resume run on other threads than the loop
     * that reads them.
     */
    private volatile boolean running = false;
    private volatile boolean paused = false;
    
    /**
     * Milliseconds gathered toward the current fpsWindowMs window; it resets to 0 when the window
     * closes.
     */
    private long fpsWindowElapsed = 0L;
    private long startTime;
    
    private long lostFrames = 0L;
    private long frameCount = 0L;   

    private long[] frameTimes;
    private static long averageFps = 0L;
    private long frameMark = 0L;
    private long sampleCounter = 0L;
    private long[] updateTimes;
    private static long averageUps = 0L;
    private static long fpsWindowMs = 1000L;
    private static int historySize = 10;
    private long lastSampleTime = 0L;
    
    /**
     * Milliseconds between the two latest unpaused updates. It is 0 on the first pass, because
     * lastUpdateTime is set to the same moment just before.
     */
    public static int frameDeltaMs = 0;
    private long lastUpdateTime = 0L;
    
    private boolean drawEnabled = true;
    /**
     * Moment of the last engine update; resetTickTimer also sets it.
     */
    private static long lastTickTime = 0L; 
    private static long pausedTotal = 0L;
    
    private static SoundManager soundManager;
    public static boolean soundPlaying;

    /**
     * Bit masks of the last pressed and released key: UP 0x1, DOWN 0x2, LEFT 0x4, RIGHT 0x8, FIRE
     * 0x10, keypad 0 0x200, keypad 1 to 9 0x400 to 0x40000, pound 0x80000, star 0x100000, left
     * soft key 0x8000000 and right soft key 0x10000000.
     */
    public static int keysDown;
    public static int keysReleased;

    private static byte keyShift;
    /**
     * Raw key codes compared directly in mapKeyToAction and in the soft-key checks, independent of
     * getGameAction.
     */
    private byte upKeyCode = -1;
    private byte downKeyCode = -2;
    private byte leftKeyCode = -3;
    private byte rightKeyCode = -4;
    private byte fireKeyCode = -5;
    private byte softLeftKeyCode = -6;
    private byte softRightKeyCode = -7;
    
    static {
        pausedTotal = 0L;
        // The sound manager is fetched once, when the class loads, and is shared by all the static
        // sound methods.
        soundManager = SoundManager.getInstance();
        soundPlaying = false;
        
        keysDown = 0;
        keysReleased = 0;
        keyShift = 16;
    }    
    
    /**
     * The engine is created and updated once before the loop thread starts, so the first
     * changeState runs on a prepared engine.
     */
    public GameCanvas() {
        engine = new ScreenManager();
        engine.update();
        this.setFullScreenMode(true);
        
        // The screen size is fixed at 176 x 220 rather than read from the canvas.
        TextRenderer.screenWidth = 176;
        TextRenderer.screenHeight = 220;
        // Derived as halves: 176 / 2 = 88 and 220 / 2 = 110.
        TextRenderer.centerX = TextRenderer.screenWidth / 2;
        TextRenderer.centerY = TextRenderer.screenHeight / 2;

        frameTimes = new long[historySize];
        updateTimes = new long[historySize];
        
        for (int i = 0; i < historySize; i++) {
            frameTimes[i] = 0L;
            updateTimes[i] = 0L;
        }
		
        // The thread starts last, after every field it reads has been set.
        new Thread(this).start();
    }
    
    public final void run() {
        long frameStart = 0L;        
        long elapsed;
        long overrun = 0L;
        long sleepTime;

        startTime = System.currentTimeMillis();
		
        frameStart = startTime;
        running = true;
	
        while (running) {
            
            // While paused, the engine is not advanced, but the canvas keeps repainting and pacing
            // frames.
            if (!paused) {
                if (lastUpdateTime == 0L) {
                    lastUpdateTime = System.currentTimeMillis();
                }
                
                // lastUpdateTime is not reset during a pause, so the first delta after resume
                // spans the whole paused time.
                frameDeltaMs = (int)(System.currentTimeMillis() - lastUpdateTime);
                lastUpdateTime = System.currentTimeMillis();
                lastTickTime = System.currentTimeMillis();
                
                engine.changeState();
            }
            
            repaint();
            // serviceRepaints blocks until paint has finished, so the elapsed time below includes
            // drawing.
            serviceRepaints();
			
            elapsed = System.currentTimeMillis() - frameStart;
            
            // Sleep time is the frame interval minus work time minus the last oversleep. For
            // example, 25 ms of work after a 3 ms overrun sleeps 40 - 25 - 3 = 12 ms. If that
            // sleep lasts 14 ms, an overrun of 2 carries into the next frame.
            if ((sleepTime = frameIntervalMs - elapsed - overrun) > 0L) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e) { }
                
                overrun = System.currentTimeMillis() - (frameStart + elapsed) - sleepTime;
            } else {
                // A frame with no time left to sleep starts the next one without carry-over.
                overrun = 0L;
            }
			
            frameStart = System.currentTimeMillis();
            
            ++frameCount;
            
            fpsWindowElapsed += System.currentTimeMillis() - lastSampleTime;
            lastSampleTime = System.currentTimeMillis();
            
            // At the end of each window, both averages take the frame count of that window. With a
            // 1000 ms window, that count is frames per second.
            if (fpsWindowElapsed >= fpsWindowMs) {
                averageFps = frameCount;
                averageUps = frameCount;                
                frameCount = 0L;
                fpsWindowElapsed = 0L;
            }
        }

        // Reached only after stop. frameCount here counts frames since the last window reset.
        TextRenderer.log("Frame Count/Loss: " + frameCount + " / " + lostFrames);
        TextRenderer.log("Average FPS: " + averageFps);
        TextRenderer.log("Average UPS: " + averageUps);
        TextRenderer.log("Time Spent: " + (System.currentTimeMillis() - startTime) / 1000L + " secs");
		
        try {
            MIDlet.instance.destroyApp(false);
        } catch (MIDletStateChangeException e) { }

        MIDlet.instance.notifyDestroyed();
    }
     
    /**
     * Draws only while drawEnabled, and is invoked by repaint and serviceRepaints in the loop.
     */
    public final void paint(Graphics g) {
        if (drawEnabled) {
            engine.paint(g);    
        }
    }

    protected final void pointerPressed(int x, int y) { }
    protected final void pointerReleased(int x, int y) { }
    protected final void pointerDragged(int x, int y) { }
    
    /**
     * Clears the flag only; it does not call notifyEnter, which runs in showNotify.
     */
    public final void resume() {
        paused = false;
    }
    
    /**
     * Stops the engine's updates, tells it the canvas was left, and silences all sounds.
     */
    public final void pause() {
        paused = true;
        engine.notifyExit();
        stopSounds();
    }
    
    protected final void showNotify() {        
        engine.notifyEnter();
    }
    
    /**
     * Called when the canvas leaves the screen; it does the same notification and sound stop as
     * pause, but keeps the loop updating.
     */
    protected final void hideNotify() {        
        engine.notifyExit();
        stopSounds();        
    }
    
    public final void stop() {
        running = false;
    }
    
    /**
     * Sets lastTickTime to the current time.
     */
    public static final void resetTickTimer() {        
        lastTickTime = System.currentTimeMillis();
    }
    
    public static void releaseSounds() {
        soundPlaying = false;
        soundManager.releaseAll();
    }
    
    /**
     * Does nothing when sound is disabled. Otherwise it sets soundPlaying and asks the manager to
     * start the named sound with loop count 99.
     */
    public static void playSound(final String soundName, final int loopCount) {

    	if (!GameCanvas.soundEnabled) return;
    	
        soundPlaying = true;
        soundManager.play(soundName, 99);
    }
    
    /**
     * Plays the sound with a loop count of 1 and clears soundPlaying.
     */
    public static void playSoundOnce(final String soundName) {
    	if (!GameCanvas.soundEnabled) return;
    	
        soundPlaying = false;
        soundManager.playOnce(soundName);
    }
    
    public static void stopSounds() {
        soundManager.stopAll();
    }
    
    public static void preloadSound(final String soundName) {
        soundManager.preload(soundName);
    }
    
    /**
     * The mask is cleared first, so it holds only the latest key, and it stays 0 while paused.
     * Keypad digits set both their own bit and their direction bit. For example, if KEY_NUM2 has
     * the game action UP or none, keysDown becomes 0x1 | 0x800 = 0x801.
     */
    protected final void keyPressed(int keyCode) {
        keysDown = 0;        
        if (paused) return;
        
        // Only exact action values match here, so a value formed by OR-ing two actions sets no
        // direction bit.
        switch (mapKeyToAction(keyCode)) {            
	            case Canvas.RIGHT:              keysDown |= 0x8; break;
	            case Canvas.UP:                 keysDown |= 0x1; break;
	            case Canvas.DOWN:               keysDown |= 0x2; break;
	            case Canvas.LEFT:               keysDown |= 0x4; break;
	            case Canvas.FIRE:               keysDown |= 0x10; break;
        }
        
        switch (keyCode) {
	            case Canvas.KEY_NUM1:           keysDown |= 0x400; break;
	            case Canvas.KEY_NUM2:           keysDown |= 0x800; break;
	            case Canvas.KEY_NUM3:           keysDown |= 0x1000; break;
	            case Canvas.KEY_NUM4:           keysDown |= 0x2000; break;
	            case Canvas.KEY_NUM5:           keysDown |= 0x4000; break;
	            case Canvas.KEY_NUM6:           keysDown |= 0x8000; break;
	            case Canvas.KEY_NUM7:           keysDown |= 0x10000; break;
	            case Canvas.KEY_NUM8:           keysDown |= 0x20000; break;
	            case Canvas.KEY_NUM9:           keysDown |= 0x40000; break;
	            case Canvas.KEY_NUM0:           keysDown |= 0x200; break;
	            case Canvas.KEY_POUND:          keysDown |= 0x80000; break;
	            case Canvas.KEY_STAR:           keysDown |= 0x100000; break;
        }
        
        // The soft keys match the raw codes -6 and -7.
        if (keyCode == softLeftKeyCode) {
            keysDown |= 0x8000000;
        } else if (keyCode == softRightKeyCode) {
            keysDown |= 0x10000000;
        }
    }
    
    /**
     * Uses the same bit layout as keyPressed, cleared on each release and left at 0 while paused.
     */
    protected final void keyReleased(int keyCode) {
        keysReleased = 0;

        if (paused) return;
        
        switch (mapKeyToAction(keyCode)) {            
	            case Canvas.UP: 				keysReleased |= 0x1; break;
	            case Canvas.DOWN:				keysReleased |= 0x2; break;
	            case Canvas.LEFT:				keysReleased |= 0x4; break;
	            case Canvas.RIGHT:				keysReleased |= 0x8; break;
	            case Canvas.FIRE:				keysReleased |= 0x10; break;
        }
        
        switch (keyCode) {
	            case Canvas.KEY_NUM1:			keysReleased |= 0x400; break;
	            case Canvas.KEY_NUM2:			keysReleased |= 0x800; break;
	            case Canvas.KEY_NUM3:			keysReleased |= 0x1000; break;
	            case Canvas.KEY_NUM4:			keysReleased |= 0x2000; break;
	            case Canvas.KEY_NUM5:			keysReleased |= 0x4000; break;
	            case Canvas.KEY_NUM6:			keysReleased |= 0x8000; break;
	            case Canvas.KEY_NUM7:			keysReleased |= 0x10000; break;
	            case Canvas.KEY_NUM8:			keysReleased |= 0x20000; break;
	            case Canvas.KEY_NUM9:			keysReleased |= 0x40000; break;
	            case Canvas.KEY_NUM0:			keysReleased |= 0x200; break;
	            case Canvas.KEY_POUND:		keysReleased |= 0x80000; break;
	            case Canvas.KEY_STAR:			keysReleased |= 0x100000; break;
        }
        
        if (keyCode == softLeftKeyCode) {
            keysReleased |= 0x8000000;
        } else if (keyCode == softRightKeyCode) {
            keysReleased |= 0x10000000;
        }
    }

    // Game action of the key, merged with the raw direction keys and keypad 2/4/5/6/8
    private int mapKeyToAction(final int keyCode) {
        // getGameAction can throw for a code that has no game action; action then stays 0 before
        // the raw-code checks.
        int action = 0;
        
        try {
            action = this.getGameAction(keyCode);
        } catch (Exception e) { }
        
        if (keyCode == upKeyCode || keyCode == Canvas.KEY_NUM2) {
            action |= Canvas.UP;
        } else if (keyCode == downKeyCode || keyCode == Canvas.KEY_NUM8) {        
            action |= Canvas.DOWN;
        } else if (keyCode == leftKeyCode || keyCode == Canvas.KEY_NUM4) {        
            action |= Canvas.LEFT;
        } else if (keyCode == rightKeyCode || keyCode == Canvas.KEY_NUM6) {
            action |= Canvas.RIGHT;
        } else if (keyCode == fireKeyCode || keyCode == Canvas.KEY_NUM5) {
            action |= Canvas.FIRE;
        }
        
        // The check runs only when the result is exactly FIRE.
        if (action == Canvas.FIRE) {

            // key codes 21 and 22 never count as fire
            switch (keyCode) {
                case 21:
                case 22:
                    action &= ~Canvas.FIRE;
                    break;
            }
        }
        
        return action;
    }

    /**
     * True if any bit of key is set, so a combined mask such as 0x1 | 0x800 matches either key.
     */
    public static boolean isKeyDown(final int key) {

        if ((keysDown & key) > 0) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Same any-bit test as isKeyDown, applied to the release mask.
     */
    public static boolean wasKeyReleased(final int key) {
        if ((keysReleased & key) > 0) {
            return true;
        }
        
        return false;
    }
}
