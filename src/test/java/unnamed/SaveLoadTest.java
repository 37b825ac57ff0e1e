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

    static int fire() {
        return Player.canvas.getKeyCode(Canvas.FIRE);
    }

    static void key(int gameAction) {
        Player.pressAction(gameAction);
    }

    static boolean pressUntil(int key, int state) {
        for (int i = 0; i < 10 && Player.state() != state; i++) {
            Player.press(key);
            Player.waitState(2000, state);
        }
        return Player.state() == state;
    }

    @BeforeClass
    public static void enterVillage() {
        Player.start();
        assertTrue("title menu", Player.waitState(15000, 2));
        assertTrue("music prompt", pressUntil(fire(), 13));
        Player.press(Player.RSK);
        assertTrue("opening cutscene", Player.waitState(15000, 6));
        assertTrue("world map", pressUntil(Player.RSK, 3));
        for (int i = 0; i < 100 && ((Number) Player.get("LevelMap", "state")).intValue() != 2; i++)
            Player.sleep(50);
        Player.press(fire());
        Player.sleep(300);
        Player.press(fire());
        assertTrue("village", Player.waitState(15000, 4));
        waitIdle();
    }

    @After
    public void closeAll() {
        for (int i = 0; i < 8 && !queue().isEmpty(); i++)
            Player.press(Player.RSK);
        waitIdle();
    }

    static void waitIdle() {
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Player.sleep(50))
            if (queue().isEmpty() && Player.state() == 4 && num(mapScene(), "state") == 2)
                return;
        fail("the map scene is not back to walking");
    }

    static Object mapScene() {
        return Player.field(Player.get("GameMain", "instance"), "battleScene");
    }

    static Object hero() {
        return Player.field(mapScene(), "hero");
    }

    static int num(Object of, String field) {
        return ((Number) Player.field(of, field)).intValue();
    }

    static int gold() {
        return ((Number) Player.get("GameMain", "gold")).intValue();
    }

    static void setGold(int value) {
        try {
            java.lang.reflect.Field f = Player.type("GameMain").getDeclaredField("gold");
            f.setAccessible(true);
            f.setInt(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Vector queue() {
        return (Vector) Player.field(Player.get("GameMain", "dialogs"), "queue");
    }

    static void texts(Object item, StringBuffer out) {
        if (item == null)
            return;
        String cls = item.getClass().getSimpleName();
        if (cls.equals("LabelItem")) {
            out.append(Player.field(item, "text")).append('|');
            return;
        }
        if (cls.equals("GroupItem")) {
            for (Object c : (Object[]) Player.field(item, "children"))
                texts(c, out);
            return;
        }
        if (cls.equals("Window"))
            texts(Player.field(item, "title"), out);
        if (cls.equals("Window") || cls.equals("ItemContainer"))
            for (Object c : (Object[]) Player.field(item, "items"))
                texts(c, out);
    }

    /** What the dialog on top shows, once it has opened and shows that text. */
    static String top(String expected) {
        String shown = null;
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Player.sleep(50)) {
            Vector q = queue();
            if (q.isEmpty())
                continue;
            Object top = q.lastElement();
            StringBuffer b = new StringBuffer();
            texts(top, b);
            shown = b.toString();
            if (shown.indexOf(expected) != -1 && num(top, "animState") == 2)
                return shown;
        }
        fail("expected a dialog showing " + expected + ", shown: " + shown);
        return null;
    }

    /** A record of the game's record store, read with the game's own helper. */
    static byte[] record(String store, int index) {
        try {
            Object helper = Player.type("RecordStoreHelper").getConstructor(String.class).newInstance(store);
            Class c = helper.getClass();
            c.getMethod("open").invoke(helper);
            byte[] data = (byte[]) c.getMethod("getRecord", int.class).invoke(helper, index);
            c.getMethod("close").invoke(helper);
            return data;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** From the system menu: save (the first entry) or load (the second), then that slot. */
    static void openSlots(boolean load, String title) {
        Player.press(Player.LSK);
        top("系统");
        if (load)
            key(Canvas.DOWN);
        Player.press(fire());
        top(title);
    }

    static void chooseSlot(int slot) {
        for (int i = 1; i < slot; i++)
            key(Canvas.DOWN);
        Player.press(fire());
    }

    @Test
    public void systemMenuSavesIntoAnEmptySlotThenOverwrites() throws Exception {
        openSlots(false, "保存进度");
        assertEquals("保存进度|存档 1|存档 2|存档 3|存档 4|存档 5|存档 6|存档 7|存档 8|", top("存档 8"));
        chooseSlot(3);
        String shown = top("等级1 阿明");
        assertTrue(shown, shown.startsWith("保存进度|存档 1|存档 2|等级1 阿明  0小时0分钟"));
        DataInputStream info = new DataInputStream(new ByteArrayInputStream(record("KXLegendInfo_V1.21", 3)));
        assertEquals(1, info.readByte());
        assertEquals("阿明", info.readUTF());
        assertTrue(info.readLong() > 0);
        byte[] saved = record("KXLegend_V1.21", 3);
        assertNotNull(saved);

        // the same slot again asks before overwriting (38 -> 31)
        setGold(777);
        Player.press(fire());
        top("目前已经有保存信息，是否覆盖？");
        Player.press(fire());
        top("保存进度|");
        assertFalse(java.util.Arrays.equals(saved, record("KXLegend_V1.21", 3)));
    }

    @Test
    public void loadGoesBackToTheSavedSceneFromTheSystemMenuAndTheTitle() {
        // an empty slot: nothing to load
        openSlots(true, "读取进度");
        chooseSlot(8);
        top("无任何游戏记录！");
        closeAll();

        int savedGold = gold();
        openSlots(false, "保存进度");
        chooseSlot(1);
        top("保存进度|等级1 阿明");
        closeAll();
        Object hero = hero();
        int x = num(hero, "tileX"), y = num(hero, "tileY");
        key(Canvas.RIGHT);
        key(Canvas.RIGHT);
        waitIdle();
        assertEquals(x + 2, num(hero(), "tileX"));
        setGold(1);

        // system menu load (18 -> 37 -> yes -> 1): the loading screen, then the village as saved
        openSlots(true, "读取进度");
        chooseSlot(1);
        top("读取进度后，当前未保存的进度将会丢失，是否读取？");
        Player.press(fire());
        assertTrue("loading", Player.waitState(3000, 10));
        waitIdle();
        assertEquals(savedGold, gold());
        assertEquals(x, num(hero(), "tileX"));
        assertEquals(y, num(hero(), "tileY"));

        // back to the title, which now offers "continue": it loads the same save
        setGold(1);
        Player.press(Player.LSK);
        top("系统");
        for (int i = 0; i < 3; i++)
            key(Canvas.DOWN);
        Player.press(fire());
        top("返回主界面");
        Player.press(fire());
        assertTrue("title", Player.waitState(5000, 2));
        assertEquals(1, ((Number) Player.get("GameMain", "menuIndex")).intValue());
        Player.press(fire());
        top("读取进度|等级1 阿明");
        Player.press(fire());
        top("确定要读取该进度？");
        Player.press(fire());
        assertTrue("loading", Player.waitState(3000, 10));
        waitIdle();
        assertEquals(savedGold, gold());
        assertEquals(x, num(hero(), "tileX"));
    }
}
