/*
 * Caches one Player per sound file name and plays sounds through it. loadPlayer builds a player
 * from /res/snd/ for names ending in .mid or .amr, realizes it, sets its loop count to 1 and its
 * volume, and caches it. play stops the previous player when the sound changes, fetches or loads
 * the new one, sets its looping, rewinds it and starts it. All state is static; getInstance lazily
 * creates the single instance. stopAll and releaseAll act on every cached player.
 */
package core.audio;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager {
	
	/**
	 * Maps each sound file name to its player.
	 */
	private static Hashtable playerCache;
	private static Player currentPlayer;
	private static String currentSound;

	public static int volume;
	private static boolean enabled;

	private static SoundManager instance;
	private final PlayerListener playerListener;
	
	static {
		playerCache = new Hashtable();
		currentSound = "";
		// Volume level given to VolumeControl when a player is created; a later change affects
		// only players created afterwards.
		volume = 50;
		enabled = true;
	}
	
	public static synchronized SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		
		return instance;
	}
	
	public SoundManager() {
		// The listener is attached only when play gets loop count -1, and stopAll detaches it.
		playerListener = new PlayerEventListener(this);
	}
	
	public final void stopAll() {		
		Player player;
		
		for (Enumeration e = playerCache.elements(); e.hasMoreElements();) {
						
			player = (Player)e.nextElement();
			
			try {				
				player.removePlayerListener(playerListener);
				player.stop();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public final void releaseAll() {		
		Player player;
		
		for (Enumeration e = playerCache.elements(); e.hasMoreElements();) {
			player = (Player)e.nextElement();
			try {
				player.deallocate();
				player.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// Cleared after closing, so the next play loads from the resource again.
		playerCache.clear();
	}
	
	public final void play(final String soundName, final int loopCount) {	
		if (!enabled) return;
		
		// Replaying the same name does not stop the player; setMediaTime below restarts it from
		// the beginning instead.
		if (currentPlayer != null && !soundName.equals(currentSound)) {			
			try {
				currentPlayer.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		currentPlayer = (Player)playerCache.get(soundName);
		if (currentPlayer == null) {
			currentPlayer = loadPlayer(soundName);
		}
		
		// An unknown extension or a failed load leaves currentSound empty and plays nothing.
		if (currentPlayer == null) {
			currentSound = "";
			return;
		}
		
		currentSound = soundName;
		if (loopCount == -1) {	
			currentPlayer.addPlayerListener(playerListener);
		} else {
			try {
				// setLoopCount is skipped on a started or closed player, because MMAPI rejects it
				// in those states.
				if (currentPlayer.getState() != Player.STARTED && currentPlayer.getState() != Player.CLOSED) {
					currentPlayer.setLoopCount(loopCount);
				}
			} catch (Exception e) {				
				e.printStackTrace();
			}
		}

		try {
			// An unrealized player cannot seek, so rewinding is skipped for it.
			if (currentPlayer.getState() != Player.UNREALIZED) {
				currentPlayer.setMediaTime(0L);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			currentPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public final void playOnce(final String soundName) {
		play(soundName, 1);
	}
	
	public final void preload(final String soundName) {
		loadPlayer(soundName);
	}
	
	private static Player loadPlayer(final String soundName) {
		Player player = null;
		String type = null;
		
		player = (Player)playerCache.get(soundName);
		if (player == null) {
		
			// Names with other extensions produce no player and are never cached, so each call
			// tries again.
			if (soundName.endsWith(".mid")) {
				type = "audio/midi";
			} else if (soundName.endsWith(".amr")) {
				type = "audio/amr";
			}			
			
			if (type != null) {				
				try {
					// The path is absolute; for example, "theme.mid" opens /res/snd/theme.mid as
					// audio/midi.
					player = Manager.createPlayer(playerCache.getClass().getResourceAsStream("/res/snd/" + soundName), type);
					
					try {
                        player.realize();
                    } catch (Exception e) { }
                    try {
                        player.setLoopCount(1);
                    } catch (Exception e) { }
					
					try {
						VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
						if (volumeControl != null) {
							volumeControl.setLevel(volume);
						}
					} catch (Exception e) { }
										
					// The player is cached even if realize or the volume setting failed, because
					// those failures are caught separately.
					playerCache.put(soundName, player);					
				} catch (Exception e) { }
			}
		}		
		return player;
	}

	static Player getCurrentPlayer() {
		return currentPlayer;
	}
		
}
