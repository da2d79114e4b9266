package phone;

import java.lang.reflect.Field;
import java.nio.file.Files;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs core.MIDlet in MicroEmulator without a window, presses its keys and reads its state. The
 * game's classes live in MicroEmulator's class loader, so their fields are read by reflection.
 */
public final class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static ClassLoader loader;
    private static String home;

    private Phone() {
    }

    /**
     * Starts the MIDlet and waits for the splash (state 0) to be running. Record stores are files
     * under a new temporary user.home (the later --rms overrides Headless's own "--rms memory"),
     * so restart() finds them again.
     */
    public static void start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (home == null) {
            home = Files.createTempDirectory("phone").toString();
            System.setProperty("user.home", home);
        }
        loader = null;
        Headless.main(new String[] {"--rms", "file", "core.MIDlet"});
        long end = System.currentTimeMillis() + 10000;
        while (!running() || get("core.GameCanvas", "engine") == null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            Thread.sleep(50);
        }
    }

    /** Closes the MIDlet as the phone would (core.MIDlet.quit) and starts it again with its record stores. */
    public static void restart() throws Exception {
        type("core.MIDlet").getMethod("quit").invoke(null);
        long end = System.currentTimeMillis() + 10000;
        while (running()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not stop");
            }
            Thread.sleep(50);
        }
        start();
    }

    private static boolean running() {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        return midlet != null && midlet.getClass().getName().equals("core.MIDlet");
    }

    /**
     * Presses and releases a key, leaving the game a few frames for each. The key stays down until
     * the game has taken it (at most 10 s): a frame busy with loading or music clears the keys
     * pressed meanwhile when it ends.
     */
    public static void press(int key) throws InterruptedException {
        // the display is kept: a key that quits the MIDlet is still released on it
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(key);
        Thread.sleep(150);
        long end = System.currentTimeMillis() + 10000;
        while (keysDown() != 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        display.keyReleased(key);
        Thread.sleep(150);
    }

    private static int keysDown() {
        try {
            return ((Integer) get("core.GameCanvas", "keysDown")).intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    /** Holds a key down for the given time, then releases it. */
    public static void hold(int key, long millis) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(millis);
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
        Field field = type(className).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    public static void set(String className, String name, Object value) throws Exception {
        Field field = type(className).getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static Class type(String className) throws ClassNotFoundException {
        if (loader == null) {
            loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        }
        return Class.forName(className, true, loader);
    }

    /**
     * The int vector of register r of the match (actor.GameState.getInstance().getDataStore()),
     * read through fields: Method.invoke on the game's classes fails once the JDK inflates it.
     * Writing into the array writes the register.
     */
    public static int[] register(int r) throws Exception {
        Object store = field(get("actor.GameState", "instance"), "actor.GameState", "dataStore");
        return (int[]) ((Object[]) field(store, "vm.registers.RegisterFile", "registers"))[r];
    }

    /** A module the screen manager keeps (ModuleGame, ModuleMenu176x220, ...). */
    public static Object module(String name) throws Exception {
        return ((java.util.Hashtable) field(get("core.GameCanvas", "engine"), "core.GameState", "attributes")).get(name);
    }

    /**
     * From the main menu (27): row 1 (skirmish), the map with the given key, both factions and the
     * difficulty with FIRE; true once play (state 5) runs.
     */
    public static boolean startSkirmish(String map) throws Exception {
        int[] row = (int[]) field(module("ModuleMenu176x220"), "app.game.MenuScreen2", "offlineSelection");
        while (row[0] + row[1] != 1) {
            press(row[0] + row[1] > 1 ? UP : DOWN);
        }
        press(FIRE);
        if (!waitFor(19, 3000)) {
            return false;
        }
        int[] mapSelection = (int[]) field(module("ModuleMenu176x220"), "app.game.MenuScreen2", "mapSelection");
        Object[][] maps = (Object[][]) get("app.game.MenuScreen2", "mapList");
        for (int i = 0; i < maps.length && !map.equals(maps[mapSelection[0] + mapSelection[1]][1]); i++) {
            press(RIGHT);
        }
        press(FIRE);
        press(FIRE);
        press(FIRE);
        if (!waitFor(47, 3000)) {
            return false;
        }
        press(FIRE);
        return waitFor(5, 60000);
    }

    /** A condition on the game's state, for waitUntil. */
    public interface Check {
        boolean done() throws Exception;
    }

    /** Waits until the check holds; fails with what was awaited after the time is up. */
    public static void waitUntil(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.done()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Calls a method of one of the game's classes (target null for a static one), found by name and
     * argument count. Method handles, unlike Method.invoke, keep working after many calls.
     */
    public static Object call(Object target, String className, String name, Object... args) throws Throwable {
        for (java.lang.reflect.Method method : type(className).getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                java.lang.invoke.MethodHandle handle = java.lang.invoke.MethodHandles.lookup().unreflect(method);
                if (target != null) {
                    handle = handle.bindTo(target);
                }
                return handle.invokeWithArguments(args);
            }
        }
        throw new NoSuchMethodException(className + "." + name);
    }

    /** The short vector of register r, as register(r): 4 holds 16 fields per unit, 6 holds 8 per base and control point. */
    public static short[] shorts(int r) throws Exception {
        Object store = field(get("actor.GameState", "instance"), "actor.GameState", "dataStore");
        return (short[]) ((Object[]) field(store, "vm.registers.RegisterFile", "registers"))[r];
    }
}
