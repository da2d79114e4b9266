package core.audio;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Loops the sound that SoundManager started with a loop count of -1: at the end of the media the
 * current player is rewound and started again. Other events are ignored.
 */
final class PlayerEventListener implements PlayerListener {

	PlayerEventListener(SoundManager owner) {
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		// Only the player that is still current is restarted; one that was switched away from stays stopped.
		if (PlayerListener.END_OF_MEDIA.equals(event) && player == SoundManager.getCurrentPlayer()) {
			try {
				player.setMediaTime(0L);
				player.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
