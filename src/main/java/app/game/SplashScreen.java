/*
 * Runs the splash state as a timed slide show. Entering loads the config and stored options and
 * resets the slide clock. Each update moves slideIndex on once the current slide's time has
 * passed, and paintItem draws the slide at that index. Updates, painting and key handling share
 * slideIndex, slideStart and finished. When the index runs past the list, or a key skips, finish
 * requests state 27 only once.
 */
package app.game;

import app.hud.CommandCenter;

import core.GameCanvas;
import core.KeyMatcher;
import core.StateListener;
import core.TextRenderer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * State 0. Entering it loads /res/config.txt and the "options" record, then the slides listed
 * under #splash in the config are shown one after another. Each slide is {image name, time in
 * ms}; the image is centred on a black screen. Any key skips the rest. Afterwards the menu music
 * starts and the main menu (state 27) is requested.
 */
public final class SplashScreen implements KeyMatcher, StateListener {
    /**
     * Each element is a String array: an image name, then an optional display time in ms.
     */
    public static Vector slides = new Vector();
    private static ScreenManager resources = (ScreenManager) GameCanvas.engine;
    private int slideIndex;
    /**
     * Time the current slide began; it is reset at each advance, so lateness is not carried over
     * to the next slide.
     */
    private long slideStart;
    /**
     * Guards finish so that a key skip and the timer running out cannot both request the menu.
     */
    private boolean finished;

    /**
     * The options record holds ready, soundEnabled and expanded, in the order saveOptions writes
     * them. Without a record the current values stay.
     */
    private static void loadOptions() {
        try {
            // Passing true creates the store on the first run, so an empty store just leaves the
            // defaults in place.
            final RecordStore store = RecordStore.openRecordStore("options", true);
            final RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
                GameCanvas.ready = dataInputStream.readBoolean();
                GameCanvas.soundEnabled = dataInputStream.readBoolean();
                CommandCenter.expanded = dataInputStream.readBoolean();
            }
            // The enumeration and store are released only on success; an exception skips these
            // calls.
            records.destroy();
            store.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    private static int slideTime(final int index) {
        final String[] slide = (String[])SplashScreen.slides.elementAt(index);
        // A slide without a time shows for 2000 ms; {"logo", " 1500"} gives 1500 after trimming.
        return (slide.length > 1) ? Integer.parseInt(slide[1].trim()) : 2000;
    }

    /**
     * Starts the menu music and requests the main menu, once.
     */
    private void finish() {
        if (!this.finished) {
            this.finished = true;
            MenuScreen2.playBackgroundMusic();
            SplashScreen.resources.notifyHandler((byte)27);
        }
    }

    public boolean handleEvent(final byte event, final byte state) {
        SplashScreen.resources.active = false;
        switch (state) {
            case 0: {
                SplashScreen.resources.setName("Controller.STATE_SPLASH");
                if (SplashScreen.resources.tryEnter(event)) {
                    MenuScreen2.loadConfig();
                    loadOptions();
                    this.slideIndex = 0;
                    this.slideStart = System.currentTimeMillis();
                    this.finished = false;
                    SplashScreen.resources.setFlag((byte)0, true);
                    break;
                }
                if (SplashScreen.resources.tryUpdate(event)) {
                    // With no slides at all, the first update finishes at once.
                    if (this.slideIndex >= SplashScreen.slides.size()) {
                        this.finish();
                        break;
                    }
                    final long now = System.currentTimeMillis();
                    // Example: a slide starting at 0 with time 2000 is still shown at 1999 and
                    // advances at an update at 2010, which becomes the new start.
                    if (now - this.slideStart >= slideTime(this.slideIndex)) {
                        ++this.slideIndex;
                        this.slideStart = now;
                        // Flags item 0 again so the next slide is drawn.
                        SplashScreen.resources.setFlag((byte)0, true);
                    }
                    break;
                }
                SplashScreen.resources.tryExit(event);
                break;
            }
            default: {
                break;
            }
        }
        return !SplashScreen.resources.active;
    }

    public boolean handleKeys(final int keyFlags, final byte state) {
        SplashScreen.resources.active = false;
        if (state == 0) {
            SplashScreen.resources.setName("Controller.STATE_SPLASH");
            // A key skips only when bit 0 of keyFlags is set and key -1 is down.
            if ((keyFlags & 0x1) == 0x1 && GameCanvas.isKeyDown(-1)) {
                this.finish();
            }
        }
        return !SplashScreen.resources.active;
    }

    public boolean paintItem(final Graphics graphics, final byte item, final byte state) {
        if (state == 0 && item == 0) {
            // -16777216 is 0xFF000000, opaque black.
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, TextRenderer.screenWidth, TextRenderer.screenHeight);
            // After the last slide only the black fill shows until finish takes effect.
            if (this.slideIndex < SplashScreen.slides.size()) {
                final Image image = SplashScreen.resources.loadImage(((String[])SplashScreen.slides.elementAt(this.slideIndex))[0]);
                if (image != null) {
                    // Centring: on a 176-pixel-wide screen a 100-pixel image is drawn at x = 38.
                    graphics.drawImage(image, (TextRenderer.screenWidth - image.getWidth()) / 2, (TextRenderer.screenHeight - image.getHeight()) / 2, 0);
                }
            }
        }
        return true;
    }

    public void onEnter(final byte state) {
        SplashScreen.resources.setFlag((byte)0, true);
    }

    public void onExit(final byte state) {
    }
}
