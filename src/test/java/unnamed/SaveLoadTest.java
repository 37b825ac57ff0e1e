package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 13-14: saving from the system menu into a slot, loading it back from the system menu and the title.
 * Headless MicroEmulator keeps record stores in memory: every test JVM starts with no saves. */
public class SaveLoadTest {

    @BeforeClass
    public static void enterVillage() {
        Player.newGameToVillage();
        waitIdle();
    }

    @After
    public void closeAll() {
        // Bounded at eight presses so a menu that never closes fails in waitIdle instead of
        // looping forever.
        for (int i = 0; i < 8 && !Player.queue().isEmpty(); i++)
            Player.press(Player.RSK);
        waitIdle();
    }

    static void waitIdle() {
        // Polls every 50 ms for up to 15 s until no menu is open, the game state is 4 and the map
        // scene state is 2.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Player.sleep(50))
            if (Player.queue().isEmpty() && Player.state() == 4 && Player.num(Player.mapScene(), "state") == 2)
                return;
        fail("the map scene is not back to walking");
    }

    /** A record of the game's record store, read with the game's own helper. */
    static byte[] record(String store, int index) {
        try {
            // Reads through the game's own RecordStoreHelper, so the bytes checked are those the
            // game stored; record indices match slot numbers.
            Object helper = Player.type("RecordStoreHelper").getConstructor(String.class).newInstance(store);
            Class c = helper.getClass();
            c.getMethod("open").invoke(helper);
            byte[] data = (byte[]) c.getMethod("getRecord", int.class).invoke(helper, index);
            c.getMethod("close").invoke(helper);
            return data;
        } catch (Exception e) {
            // Any reflection failure becomes unchecked so callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    /** From the system menu: save (the first entry) or load (the second), then that slot. */
    static void openSlots(boolean load, String title) {
        Player.press(Player.LSK);
        Player.top("系统");
        // Load is one entry below save.
        if (load)
            Player.pressAction(Canvas.DOWN);
        Player.press(Player.fireKey());
        Player.top(title);
    }

    static void chooseSlot(int slot) {
        // Slot 1 is preselected, so slot n takes n - 1 DOWN presses.
        for (int i = 1; i < slot; i++)
            Player.pressAction(Canvas.DOWN);
        Player.press(Player.fireKey());
    }

    @Test
    public void systemMenuSavesIntoAnEmptySlotThenOverwrites() throws Exception {
        openSlots(false, "保存进度");
        // Every slot shows its placeholder name, as record stores start empty in each JVM.
        assertEquals("保存进度|存档 1|存档 2|存档 3|存档 4|存档 5|存档 6|存档 7|存档 8|", Player.top("存档 8"));
        chooseSlot(3);
        String shown = Player.top("等级1 阿明");
        assertTrue(shown, shown.startsWith("保存进度|存档 1|存档 2|等级1 阿明  0小时0分钟"));
        // Info record layout: a level byte, the hero's name, then a long that must be positive.
        DataInputStream info = new DataInputStream(new ByteArrayInputStream(record("KXLegendInfo_V1.21", 3)));
        assertEquals(1, info.readByte());
        assertEquals("阿明", info.readUTF());
        assertTrue(info.readLong() > 0);
        byte[] saved = record("KXLegend_V1.21", 3);
        assertNotNull(saved);

        // the same slot again asks before overwriting (38 -> 31)
        Player.setGold(777);
        Player.press(Player.fireKey());
        Player.top("目前已经有保存信息，是否覆盖？");
        Player.press(Player.fireKey());
        Player.top("保存进度|");
        assertFalse(java.util.Arrays.equals(saved, record("KXLegend_V1.21", 3)));
    }

    @Test
    public void loadGoesBackToTheSavedSceneFromTheSystemMenuAndTheTitle() {
        // an empty slot: nothing to load
        openSlots(true, "读取进度");
        // Slot 8 is never written by this class, so it is empty whatever order the tests run in.
        chooseSlot(8);
        Player.top("无任何游戏记录！");
        closeAll();

        // Read just before saving, so it is the amount the save holds.
        int savedGold = Player.gold();
        openSlots(false, "保存进度");
        chooseSlot(1);
        Player.top("保存进度|等级1 阿明");
        closeAll();
        Object hero = Player.hero();
        int x = Player.num(hero, "tileX"), y = Player.num(hero, "tileY");
        // Two steps right after saving, so a correct load must move the hero back.
        Player.pressAction(Canvas.RIGHT);
        Player.pressAction(Canvas.RIGHT);
        waitIdle();
        assertEquals(x + 2, Player.num(Player.hero(), "tileX"));
        // Gold 1 differs from the saved amount, so the load's restore is visible.
        Player.setGold(1);

        // system menu load (18 -> 37 -> yes -> 1): the loading screen, then the village as saved
        openSlots(true, "读取进度");
        chooseSlot(1);
        Player.top("读取进度后，当前未保存的进度将会丢失，是否读取？");
        Player.press(Player.fireKey());
        assertTrue("loading", Player.waitState(3000, 10));
        waitIdle();
        assertEquals(savedGold, Player.gold());
        assertEquals(x, Player.num(Player.hero(), "tileX"));
        assertEquals(y, Player.num(Player.hero(), "tileY"));

        // back to the title, which now offers "continue": it loads the same save
        Player.setGold(1);
        Player.press(Player.LSK);
        Player.top("系统");
        // Returning to the title is the fourth entry of the system menu.
        for (int i = 0; i < 3; i++)
            Player.pressAction(Canvas.DOWN);
        Player.press(Player.fireKey());
        Player.top("返回主界面");
        Player.press(Player.fireKey());
        assertTrue("title", Player.waitState(5000, 2));
        // Index 1, "continue", is preselected because a save now exists.
        assertEquals(1, ((Number) Player.get("GameMain", "menuIndex")).intValue());
        Player.press(Player.fireKey());
        Player.top("读取进度|等级1 阿明");
        Player.press(Player.fireKey());
        Player.top("确定要读取该进度？");
        Player.press(Player.fireKey());
        assertTrue("loading", Player.waitState(3000, 10));
        waitIdle();
        assertEquals(savedGold, Player.gold());
        assertEquals(x, Player.num(Player.hero(), "tileX"));
    }
}
