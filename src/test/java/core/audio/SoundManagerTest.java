/*
 * Checks through the running phone that GameCanvas.releaseSounds closes the Player cached for
 * bg.mid, and that preloading it again puts a different Player in the cache.
 */
package core.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.util.Hashtable;

import javax.microedition.media.Player;

import org.junit.Test;

import phone.Phone;

/** The game's SoundManager in the running phone, where its sounds load from the MIDlet's resources. */
public class SoundManagerTest {

    private static Player cached(String name) throws Exception {
        return (Player) ((Hashtable) Phone.get("core.audio.SoundManager", "playerCache")).get(name);
    }

    @Test
    public void releasedPlayersAreClosedAndTheNextPlayLoadsAFreshOne() throws Throwable {
        Phone.start();
        Object sounds = Phone.call(null, "core.audio.SoundManager", "getInstance");
        Phone.call(sounds, "core.audio.SoundManager", "preload", "bg.mid");
        Player menuMusic = cached("bg.mid");
        Phone.call(null, "core.GameCanvas", "releaseSounds");
        // CLOSED is the state MMAPI gives a Player after close().
        assertEquals("closed", Player.CLOSED, menuMusic.getState());

        Phone.call(sounds, "core.audio.SoundManager", "preload", "bg.mid");
        // The second preload must not hand back the closed instance.
        assertNotSame(menuMusic, cached("bg.mid"));
    }
}
