package phone;

import java.lang.reflect.Field;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs core.MIDlet in MicroEmulator without a window, presses its keys and reads its state. The
 * game's classes live in MicroEmulator's class loader, so their fields are read by reflection.
 */
public final class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static ClassLoader loader;

    private Phone() {
    }

    /** Starts the MIDlet and waits for the splash (state 0) to be running. */
    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"core.MIDlet"});
        long end = System.currentTimeMillis() + 10000;
        while (MIDletBridge.getCurrentMIDlet() == null || get("core.GameCanvas", "engine") == null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
    }

    /** Presses and releases a key, leaving the game a few frames for each. */
    public static void press(int key) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(150);
    }

    /** Presses the keys of a digit, '*' or '#'. */
    public static void press(char key) throws InterruptedException {
        press((int) key);
    }

    /** The state id that the screen manager runs. */
    public static int state() throws Exception {
        return ((Byte) field(get("core.GameCanvas", "engine"), "core.GameState", "stateId")).intValue();
    }

    /** Waits until the game is in the given state; false after the time is up. */
    public static boolean waitFor(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }

    /** A static field of one of the game's classes. */
    public static Object get(String className, String name) throws Exception {
        return field(null, className, name);
    }

    /** A field of an object of one of the game's classes, declared by the named class. */
    public static Object field(Object target, String className, String name) throws Exception {
        Field f = type(className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    public static void set(String className, String name, Object value) throws Exception {
        Field f = type(className).getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static Class type(String className) throws ClassNotFoundException {
        if (loader == null) {
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
        return Class.forName(className, true, loader);
    }
}
