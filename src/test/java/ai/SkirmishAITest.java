/*
 * Builds a skirmish session for each map listed in mapsummary.dat and calls loadAI on it. The test
 * then inspects, through reflection, SkirmishAI's private script vectors and static settings, and
 * the fields of the scripts those vectors hold. get reads an instance field, or a static one when
 * handed a Class. script picks the first element of a given class from a vector. knownTypes checks
 * unit types against the map's id table.
 */
package ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import actor.GameState;
import actor.MapData;
import actor.MapLoader;
import app.game.MenuScreen2;

/** SkirmishAI.loadAI on the shipped files: scriptsummary.pak, the script file it names, SCRIPT_ATTRIBUTES. */
public class SkirmishAITest {

    @BeforeClass
    public static void engine() {
        // Set once, before any map is parsed or session built.
        core.GameCanvas.engine = new app.game.ScreenManager();
    }

    /** A match session on the skirmish map `key`, as the menus build it; its AI is not loaded yet. */
    private static SkirmishAI session(String key) throws Exception {
        MapData map = (MapData) MapLoader.parseBundle(MenuScreen2.readResource("/res/skirmish/" + key + ".sim"))[0];
        // Replaces the shared singleton, so each session starts from the named map, not the
        // previous one.
        GameState.instance = new GameState(map, null);
        return new ActionSequence().skirmishAI;
    }

    private static Object get(Object target, String name) throws Exception {
        // Given a Class, the field is read as static with a null target. getDeclaredField sees
        // only fields declared on that exact class, not inherited ones.
        Class c = target instanceof Class ? (Class) target : target.getClass();
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target instanceof Class ? null : target);
    }

    private static int scripts(SkirmishAI ai, String kind) throws Exception {
        return ((Vector) get(ai, kind)).size();
    }

    private static Object script(SkirmishAI ai, String kind, Class type) throws Exception {
        Vector v = (Vector) get(ai, kind);
        for (int i = 0; i < v.size(); i++) {
            if (type.isInstance(v.elementAt(i))) {
                return v.elementAt(i);
            }
        }
        // Fails the test, naming the class, when no element of the vector is of that type.
        throw new AssertionError("no " + type.getName());
    }

    /** Unit types that the AI spawns must be types of the map's id table. */
    private static void knownTypes(short[] types) {
        assertTrue(types.length > 0);
        for (int i = 0; i < types.length; i++) {
            // A type past the table's length throws and fails the test as well; a null entry means
            // the map has no such type.
            assertNotNull("unit type " + types[i], GameState.getInstance().getConfig().indexByValue[types[i]]);
        }
    }

    @Test
    public void everyMapOfTheSkirmishListGetsItsScripts() throws Exception {
        // Every field of an entry must be read or skipped, in order, to reach the next key: the
        // key, three more strings, then a block prefixed by its int length.
        DataInputStream list = new DataInputStream(new ByteArrayInputStream(MenuScreen2.readResource("/res/skirmish/mapsummary.dat")));
        int maps = list.readByte();
        assertEquals(2, maps);
        for (int m = 0; m < maps; m++) {
            String key = list.readUTF();
            list.readUTF();
            list.readUTF();
            list.readUTF();
            list.skipBytes(list.readInt());

            SkirmishAI ai = session(key);
            // Difficulty 1 for the map's own key.
            ai.loadAI((byte) 1, key);
            int[] levels = GameState.getInstance().getConfig().levels;
            assertEquals(key, 1, scripts(ai, "teamScripts"));
            assertEquals(1, scripts(ai, "timerScripts"));
            assertEquals(1, scripts(ai, "groupScripts"));
            assertEquals(1, scripts(ai, "conditionScripts"));
            assertEquals(2, scripts(ai, "tacticScripts"));
            // difficulty 1 picks the middle presets after the scripts have loaded
            assertEquals(5000L, get(SkirmishAI.class, "scriptPeriod"));
            assertEquals(4000L, get(SkirmishAI.class, "timerPeriod"));
            byte commander = ((Byte) get(SkirmishAI.class, "commanderType")).byteValue();
            assertTrue("a commander is picked", commander >= 0 && commander < 3);

            Object economy = script(ai, "teamScripts", EconomyScript.class);
            // the [1,3] page falls through into the steam table, so [1,4] must come after it
            assertTrue(((short[]) get(economy, "ironResource")).length >= 2);
            assertTrue(((short[]) get(economy, "steamResource")).length >= 2);
            assertTrue(((byte[]) get(economy, "crisisArmySequence")).length > 0);
            // Three pages are the ones left after the settings pages of the economy script are
            // read.
            assertEquals("program pages", 3, ((EconomyScript) economy).pageData.length);
            assertEquals("capture units", 2, ((byte[]) get(script(ai, "timerScripts", CaptureScript.class), "slots")).length);
            short[] points = (short[]) get(script(ai, "groupScripts", ScriptedStrategy.class), "controlPoints");
            // One control point for each one that levels[24] gives for the map.
            assertEquals("control points", levels[24], points.length);
            knownTypes((short[]) get(script(ai, "conditionScripts", SequenceRunner.class), "unitTypes"));
            knownTypes((short[]) get(script(ai, "tacticScripts", HoldingAreaController.class), "unitTypes"));
            Object attack = script(ai, "tacticScripts", GroupAttackScript.class);
            knownTypes((short[]) get(attack, "unitTypes"));
            short[] target = (short[]) get(attack, "targetPoint");
            assertEquals("the attack goes to the player's base", levels[25], target[0]);
            assertEquals(levels[26], target[1]);
            // The AI's base comes from levels[27] and levels[28], and its attack target from
            // levels[25] and levels[26].
            assertEquals("the AI's own base", levels[27], ai.homeBaseX);
            assertEquals(levels[28], ai.homeBaseY);
        }
    }

    @Test
    public void noScriptIsLoadedForAMapTheSummaryLacksOrForLevelMinusOne() throws Exception {
        SkirmishAI ai = session("plains");
        // Both calls go to one session, so an empty result shows that neither an unknown key nor
        // level -1 loads anything.
        ai.loadAI((byte) 1, "nowhere");
        ai.loadAI((byte) -1, "plains");
        String[] kinds = {"teamScripts", "timerScripts", "groupScripts", "conditionScripts", "tacticScripts"};
        for (int i = 0; i < kinds.length; i++) {
            assertEquals(kinds[i], 0, scripts(ai, kinds[i]));
        }
    }
}
