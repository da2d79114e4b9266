/*
 * Runs ScriptRunner directly against campaign map m2, with no phone started: the class setup
 * installs a ScreenManager as the engine and an in-memory record store, and each test's setup
 * rebuilds the game state, clears the win flags and deletes the "campaign" store. Each test builds
 * opcode bytes with op, queues them, steps the runner with ticks, then reads playerWon, gameTitle,
 * the game state's poll count and the progress saved in the store.
 */
package app.hud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

import actor.GameState;
import actor.MapData;
import actor.MapLoader;
import actor.TileAccess;
import app.game.GameController;
import app.game.MenuScreen2;

/**
 * The ScriptRunner instructions the campaign's mission scripts end with: an objective met (the
 * enemy base down, every control point taken) runs opcode 51, which wins and saves the progress,
 * and opcode 46, which ends the match with its title. A trigger that fires while the runner is
 * idle runs its scripts once.
 */
public class ScriptRunnerTest {

    /**
     * A fresh runner for each test, made in mission and also set as a new GuiManager's menu.
     */
    private ScriptRunner runner;

    @BeforeClass
    public static void phone() {
        core.GameCanvas.engine = new app.game.ScreenManager();
        // record stores in memory, as the phone keeps them
        final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        // The proxy answers getRecordStoreManager with the in-memory stores and returns null for
        // every other MicroEmulator method, so RecordStore calls work without an emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return method.getName().equals("getRecordStoreManager") ? stores : null;
                    }
                }));
    }

    @Before
    public void mission() throws Exception {
        MapData map = (MapData) MapLoader.parseBundle(MenuScreen2.readResource("/res/campaign/m2.sim"))[0];
        GameState.instance = new GameState(map, null);
        GameController.heroes = new Vector();
        // The heroes vector and the tiles written below both span levels[24] + 2 entries. If
        // levels[24] were 3, tiles 0 to 4 get field 2, with tiles 0 and 1 set to 0 and tiles 2 to
        // 4 set to 4.
        GameController.heroes.setSize(map.levels[24] + 2);
        for (int i = 0; i < map.levels[24] + 2; i++) {
            TileAccess.writeTileField(i, 2, (short) (i < 2 ? 0 : 4));
        }
        // Field 3 of tiles 0 and 1 starts at 500; the first test zeroes tile 1's field 3 as the
        // enemy base going down.
        TileAccess.writeTileField(0, 3, (short) 500);
        TileAccess.writeTileField(1, 3, (short) 500);
        GameController.playerWon = false;
        GameController.superweaponResolved = false;
        ScriptRunner.resetState();
        MenuScreen2.campaignProgress = MenuScreen2.missionProgress = 0;
        // deleteRecordStore throws when no store exists yet, so each test starts with no saved
        // progress.
        try {
            RecordStore.deleteRecordStore("campaign");
        } catch (Exception none) {
            // no progress saved yet
        }
        new GuiManager().menu = runner = new ScriptRunner();
    }

    /**
     * Encodes one instruction: the opcode byte, then a String as writeUTF (two-byte length and its
     * bytes), a byte[][] as a short count followed by each script's short length and bytes, and
     * anything else as one byte. For example op(51, 0, 1) is the 3 bytes 51, 0, 1.
     */
    private static byte[] op(int opcode, Object... args) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(opcode);
        for (Object a : args) {
            if (a instanceof String) {
                out.writeUTF((String) a);
            } else if (a instanceof byte[][]) {
                byte[][] scripts = (byte[][]) a;
                out.writeShort(scripts.length);
                for (byte[] s : scripts) {
                    out.writeShort(s.length);
                    out.write(s);
                }
            } else {
                // Only the low 8 bits are kept, so an argument above 255 wraps.
                out.writeByte(((Integer) a).intValue());
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Two scripts in order: opcode 51 with the campaign and mission to save, then opcode 46 with
     * the title "Victory".
     */
    private static byte[][] win(int campaign, int mission) throws Exception {
        return new byte[][] {op(51, campaign, mission), op(46, "Victory")};
    }

    /**
     * Each step sleeps 30 ms so the runner's timing sees real time pass between updates.
     */
    private void ticks(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            runner.updateTiming();
            Thread.sleep(30);
        }
    }

    /**
     * Opens without creating, so it throws if nothing was saved; the first record holds two ints
     * read as "campaign/mission".
     */
    private static String saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("campaign", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.enumerateRecords(null, null, false).nextRecord()));
        String progress = in.readInt() + "/" + in.readInt();
        store.closeRecordStore();
        return progress;
    }

    @Test
    public void theEnemyBaseDownWinsOnceTheEndingHasPlayed() throws Exception {
        // The (Object) cast keeps the byte[][] as one argument; passed bare it would be taken as
        // the varargs array itself.
        runner.queueScripts(new byte[][] {op(52, (Object) win(0, 1))});
        ticks(3);
        // The ending flag alone must not win while the enemy base's field 3 is still 500.
        GameController.superweaponResolved = true;
        ticks(3);
        assertFalse("the enemy base stands", GameController.playerWon);
        GameController.superweaponResolved = false;
        TileAccess.writeTileField(1, 3, (short) 0);
        ticks(3);
        assertFalse("the ending has not played", GameController.playerWon);
        GameController.superweaponResolved = true;
        ticks(3);
        assertTrue(GameController.playerWon);
        assertEquals("0/1", saved());
        assertEquals("Victory", ScriptRunner.gameTitle);
        assertEquals("game over", 7, GameState.pollCount());
        assertFalse(runner.hasPendingScripts());
    }

    @Test
    public void everyControlPointTakenWinsAndSavesTheNextCampaign() throws Exception {
        // The same three instructions as top-level scripts, opcode 7 first, rather than nested
        // inside one opcode.
        runner.queueScripts(new byte[][] {op(7, 1), win(1, 0)[0], win(1, 0)[1]});
        TileAccess.writeTileField(2, 2, (short) 2);
        TileAccess.writeTileField(3, 2, (short) 6);
        TileAccess.writeTileField(4, 2, (short) 3);
        // Fifty ticks, about 1.5 s, with tile 4 at 3 must neither win nor set a title.
        ticks(50);
        assertFalse("the enemy holds a point", GameController.playerWon);
        assertNull(ScriptRunner.gameTitle);
        TileAccess.writeTileField(4, 2, (short) 2);
        long end = System.currentTimeMillis() + 5000;
        while (ScriptRunner.gameTitle == null && System.currentTimeMillis() < end) {
            ticks(1);
        }
        assertTrue(GameController.playerWon);
        assertEquals("1/0", saved());
        assertEquals("Victory", ScriptRunner.gameTitle);
    }

    @Test
    public void anObjectiveMetWhileIdleRunsItsScriptsOnce() throws Exception {
        // opcode 50 with no unit left in play: its scripts replace the queue of the idle runner
        runner.queueScripts(new byte[][] {op(50, (Object) new byte[][] {op(17, 1, 1, 5)})});
        ticks(5);
        int[] queue = (int[]) GameState.getInstance().getDataStore().getRegister(5);
        assertEquals("one arrival queued", 1, queue[ai.SlotMath.slotIndex(1, 0)]);
        assertEquals("and no second", 0, queue[ai.SlotMath.slotIndex(1, 1)]);
        assertFalse(runner.hasPendingScripts());
    }

    @Test
    public void replayingAnEarlierMissionKeepsTheProgress() throws Exception {
        // Progress 1/0 saved first; winning 0/1 afterwards leaves both the store and the statics
        // at 1/0.
        MenuScreen2.saveCampaignProgress(1, 0);
        runner.queueScripts(win(0, 1));
        ticks(3);
        assertTrue(GameController.playerWon);
        assertEquals("1/0", saved());
        assertEquals(1, MenuScreen2.campaignProgress);
        assertEquals(0, MenuScreen2.missionProgress);
    }
}
