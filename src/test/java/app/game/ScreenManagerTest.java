package app.game;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

import phone.Phone;

/**
 * Every state whose keys the menu module handles is also drawn by it: the screen manager gives it
 * both the transition and the view.
 */
public class ScreenManagerTest {

    @Test
    public void menuStatesGetTheMenuAsTheirView() throws Throwable {
        Phone.start();
        assertTrue(Phone.waitFor(27, 10000));
        Object menu = Phone.module("ModuleMenu176x220");
        // a manager of its own, so the running game's state is left as it is
        Object manager = Phone.type("app.game.ScreenManager").getConstructor().newInstance();
        ((Hashtable) Phone.field(manager, "core.GameState", "attributes")).put("ModuleMenu176x220", menu);
        byte[] states = {15, 26, 27, 37, 51};
        for (int i = 0; i < states.length; i++) {
            Phone.call(manager, "app.game.ScreenManager", "notifyHandler", states[i]);
            assertSame("state " + states[i], menu, Phone.field(manager, "core.GameState", "pendingHandler"));
            assertSame("state " + states[i], menu, Phone.field(manager, "core.GameState", "pendingListener"));
        }
    }
}
