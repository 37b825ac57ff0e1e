package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 9-12 and 16: menus, character panels, inventory, equipment, shop and help, played by keys in the village. */
public class MenuTest {
    static final int HERB = 0x1001, ORE = 0x1002, SOUL = 0x300F;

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

    /** Each test starts with an empty warehouse, 500 gold and no points. */
    @Before
    public void emptyWarehouse() {
        Vector entries = (Vector) Player.get("ItemEffectManager", "splitEntries");
        while (!entries.isEmpty()) {
            int[] e = (int[]) entries.elementAt(0);
            call("ItemEffectManager", "consume", e[0], e[1]);
        }
        setStatic("GameMain", "gold", 500);
        setStatic("GameMain", "points", 0);
    }

    /** Each test ends with nothing open, the scene walking again. */
    @After
    public void closeAll() {
        for (int i = 0; i < 8 && !(queue().isEmpty() && pages().isEmpty()); i++)
            Player.press(Player.RSK);
        waitIdle();
    }

    static Vector pages() {
        return (Vector) Player.field(call("ScriptUiManager", "getInstance"), "screenStack");
    }

    static void waitIdle() {
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Player.sleep(50))
            if (queue().isEmpty() && Player.state() == 4 && num(mapScene(), "state") == 2)
                return;
        fail("the map scene is not back to walking");
    }

    static Object mapScene() {
        return Player.field(Player.get("GameMain", "instance"), "battleScene");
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
            if (shown.indexOf(expected) != -1 && ((Number) Player.field(top, "animState")).intValue() == 2)
                return shown;
        }
        fail("expected a dialog showing " + expected + ", shown: " + shown);
        return null;
    }

    static Object call(String type, String method, Object... args) {
        try {
            for (Method m : Player.type(type).getDeclaredMethods())
                if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            throw new NoSuchMethodException(method);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void give(int code, int count) {
        call("ItemEffectManager", "addAmount", code, count, null);
    }

    /** How many of that item the warehouse holds (an injected weapon is one of a kind). */
    static int held(int code) {
        Vector entries = (Vector) Player.get("ItemEffectManager", "splitEntries");
        int n = 0;
        for (int i = 0; i < entries.size(); i++) {
            int[] e = (int[]) entries.elementAt(i);
            if (e[0] == code)
                n += code > 0xffff ? 1 : e[1];
        }
        return n;
    }

    static Object hero() {
        return ((Vector) Player.get("GameMain", "partyRoster")).elementAt(0);
    }

    static int num(Object of, String field) {
        return ((Number) Player.field(of, field)).intValue();
    }

    static int gold() {
        return ((Number) Player.get("GameMain", "gold")).intValue();
    }

    static void setHp(Object role, int hp) {
        try {
            java.lang.reflect.Field f = role.getClass().getDeclaredField("hp");
            f.setAccessible(true);
            f.setShort(role, (short) hp);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static int equipped(int slot) {
        return ((int[]) Player.field(hero(), "equipIds"))[slot];
    }

    static void setStatic(String type, String field, int value) {
        try {
            java.lang.reflect.Field f = Player.type(type).getDeclaredField(field);
            f.setAccessible(true);
            f.setInt(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of the script-UI page on top, once one is shown. */
    static String page(String expected) {
        String shown = null;
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Player.sleep(50)) {
            Vector stack = pages();
            if (stack.isEmpty())
                continue;
            StringBuffer b = new StringBuffer();
            Vector items = (Vector) Player.field(stack.lastElement(), "items");
            for (int i = 0; i < items.size(); i++)
                b.append(Player.field(items.elementAt(i), "content")).append('|');
            shown = b.toString();
            if (shown.indexOf(expected) != -1)
                return shown;
        }
        fail("expected a page showing " + expected + ", shown: " + shown);
        return null;
    }

    @Test
    public void menuKeysOpenTheirMenusAndPanelsSwitchCharacter() {
        Player.press(Player.LSK);
        assertEquals("系统|保存进度|读取进度|游戏帮助|返回标题|退出游戏|", top("系统"));
        Player.press(Player.RSK);
        waitIdle();
        Player.press('3');
        assertEquals("物品|仓库|锻造|", top("物品"));
        Player.press(Player.RSK);
        Player.press('*');
        assertEquals("设置|游戏选项|游戏帮助|", top("设置"));
        Player.press(Player.RSK);
        Player.press('#');
        assertEquals("商城|进入商城|", top("商城"));
        Player.press(Player.RSK);
        waitIdle();

        // the party list: choosing the second member shows her attributes
        Player.press('1');
        assertEquals("队伍|阿明  Lv1|小红  Lv1|", top("队伍"));
        key(Canvas.DOWN);
        Player.press(fire());
        assertTrue(top("小红  等级 1").startsWith("小红|小红  等级 1"));
        closeAll();

        // 7: the hero's attributes; RIGHT shows the next member's
        Player.press('7');
        assertTrue(top("阿明  等级").startsWith("阿明|阿明  等级 1"));
        key(Canvas.RIGHT);
        assertTrue(top("小红  等级").indexOf("HP 80/80") != -1);
        closeAll();

        // 9: the hero's equipment; RIGHT shows the next member's
        Player.press('9');
        top("阿明|防具：");
        key(Canvas.RIGHT);
        assertEquals("小红|防具：无|武器：兵器2|衣甲：无|饰品：无|宝物：无|", top("小红|防具"));
    }

    @Test
    public void warehouseUsesAnItemOnACharacterAndDiscards() {
        give(HERB, 3);
        give(ORE, 1);
        Object hero = hero();
        setHp(hero, 40);

        Player.press('3');
        top("物品");
        Player.press(fire());
        assertEquals("仓库|草药 x3|铁矿 x1|", top("仓库"));
        // use a herb on the hero: 4 -> party -> 76 heals 50
        Player.press(fire());
        assertEquals("使用|丢弃|取消|", top("使用"));
        Player.press(fire());
        assertTrue(top("使用道具").startsWith("使用道具|阿明  Lv1  HP 40/100|"));
        Player.press(fire());
        top("仓库");
        assertEquals(90, num(hero, "hp"));
        assertEquals(2, held(HERB));

        // iron ore can't be used: the game says so
        key(Canvas.DOWN);
        Player.press(fire());
        top("使用|丢弃");
        Player.press(fire());
        top("该道具目前不能使用");
        Player.press(fire());

        // discard two herbs: 30 -> count -> 29 -> yes -> 25
        key(Canvas.UP);
        Player.press(fire());
        top("使用|丢弃");
        key(Canvas.DOWN);
        Player.press(fire());
        top("丢弃草药");
        key(Canvas.RIGHT);
        Player.press(fire());
        top("是否丢弃2个草药?");
        Player.press(fire());
        assertEquals("仓库|铁矿 x1|", top("仓库|铁矿"));
        assertEquals(0, held(HERB));
        assertEquals(1, held(ORE));
    }

    @Test
    public void equipmentPanelUnequipsChangesForgesAndInjectsASoul() {
        Player.press('9');
        top("阿明|防具：头巾");
        // unequip the headband (34): it goes to the warehouse
        Player.press(fire());
        assertEquals("更换|卸下|注灵|锻造|取消|", top("更换"));
        key(Canvas.DOWN);
        Player.press(fire());
        top("防具：无");
        assertEquals(0, equipped(0));
        assertEquals(1, held(0x2001));
        // change (14): the list of what fits the slot, choosing equips it (15)
        Player.press(fire());
        top("更换");
        Player.press(fire());
        assertEquals("装备列表|头巾 x1|装备：确认键  取消：右软键|", top("装备列表"));
        Player.press(fire());
        top("防具：头巾");
        assertEquals(0x2001, equipped(0));
        assertEquals(0, held(0x2001));

        // forging the weapon (65) without ore: the game says the materials are missing
        key(Canvas.DOWN);
        Player.press(fire());
        top("更换");
        for (int i = 0; i < 3; i++)
            key(Canvas.DOWN);
        Player.press(fire());
        top("材料不够，无法锻造！");
        Player.press(fire());
        // with one ore: confirm (66), the sword replaces the weapon and the ore is used up
        give(ORE, 1);
        Player.press(fire());
        top("更换");
        for (int i = 0; i < 3; i++)
            key(Canvas.DOWN);
        Player.press(fire());
        top("是否锻造该装备？");
        Player.press(fire());
        top("锻造成功");
        assertEquals(0x2202, equipped(1));
        assertEquals(0, held(ORE));
        Player.press(fire());
        top("武器：铁剑");

        // soul injection (53 -> 54 -> 55)
        give(SOUL, 1);
        Player.press(fire());
        top("更换");
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        Player.press(fire());
        assertEquals("灵魂列表|剑魂 x1|注入：确认键  取消：右软键|", top("灵魂列表"));
        Player.press(fire());
        top("是否注入该武器？");
        Player.press(fire());
        top("武器：铁剑·改");
        assertEquals((1 << 16) | 0x2202, equipped(1));
        assertEquals(0, held(SOUL));

        // the forge panel (3, 锻造): a sword from a held 兵器1 and an ore (28 -> 7), equipped on whom the player picks (68 -> 67)
        give(0x2201, 1);
        give(ORE, 1);
        Player.press(Player.RSK);
        Player.press('3');
        top("物品");
        key(Canvas.DOWN);
        Player.press(fire());
        assertEquals("锻造|铁剑|", top("锻造|"));
        Player.press(fire());
        top("锻造|取消");
        Player.press(fire());
        top("是否锻造该装备？");
        Player.press(fire());
        top("锻造成功！是否要选择装备对象");
        Player.press(fire());
        assertTrue(top("选择装备对象").startsWith("选择装备对象|阿明  Lv1  HP "));
        Player.press(fire());
        top("铁剑（材料不足）");
        assertEquals(0x2202, equipped(1));
        assertEquals(0, held(0x2201));
        assertEquals(0, held(ORE));
        assertEquals(1, held((1 << 16) | 0x2202));
    }

    @Test
    public void shopBuysSellsAndTradesPoints() {
        Player.press(Player.RSK);
        assertEquals("< 道具 >|铁矿  150金|", top("< 道具 >"));
        // buy one ore: 45 -> count -> 46 -> yes -> 9
        Player.press(fire());
        top("购买铁矿");
        Player.press(fire());
        top("是否购买1个铁矿?");
        Player.press(fire());
        top("您购买了1个铁矿，花费了150金钱。");
        assertEquals(350, gold());
        assertEquals(1, held(ORE));
        Player.press(fire());
        // eleven ores cost more than the party has: refused, nothing changes
        top("< 道具 >");
        Player.press(fire());
        top("购买铁矿");
        key(Canvas.DOWN);
        Player.press(fire());
        top("是否购买11个铁矿?");
        Player.press(fire());
        top("金钱不够！");
        assertEquals(350, gold());
        assertEquals(1, held(ORE));
        Player.press(fire());

        // sell it back: 47 -> count -> 48 -> yes -> 8, at a quarter of its value
        key(Canvas.LEFT);
        key(Canvas.LEFT);
        assertEquals("< 出售 >|铁矿 x1|", top("< 出售 >"));
        Player.press(fire());
        assertEquals("出售|取消|", top("出售|取消"));
        Player.press(fire());
        top("卖出铁矿");
        Player.press(fire());
        top("是否卖出1个铁矿?");
        Player.press(fire());
        top("< 出售 >|");
        assertEquals(362, gold());
        assertEquals(0, held(ORE));

        // the points tab: a bag of gold for 10 points (56 -> 57)
        setStatic("GameMain", "points", 10);
        key(Canvas.RIGHT);
        assertTrue(top("< 积分 >").startsWith("< 积分 >|金币袋  10积分|草药包  10积分|"));
        Player.press(fire());
        top("购买|取消");
        Player.press(fire());
        top("购买金币袋，您需要花费10积分。确定购买吗？");
        Player.press(fire());
        for (long end = System.currentTimeMillis() + 2000; gold() == 362 && System.currentTimeMillis() < end; )
            Player.sleep(50);
        assertEquals(462, gold());
        assertEquals(0, ((Number) Player.get("GameMain", "points")).intValue());

        // the chest key is paid by SMS: its price page, then the unpaid send
        for (int i = 0; i < 5; i++)
            key(Canvas.DOWN);
        top("偷天盗圣");
        Player.press(fire());
        top("购买|取消");
        Player.press(fire());
        assertTrue(page("【点播】").startsWith("购买偷天盗圣，您需要花费|2|"));
        Player.press(fire());
        page("发送失败");
        assertEquals(Boolean.FALSE, call("GameMain", "isCharged"));
    }

    @Test
    public void systemMenuHelpListsSevenTopicsAndShowsOne() {
        Player.press(Player.LSK);
        top("系统");
        key(Canvas.DOWN);
        key(Canvas.DOWN);
        Player.press(fire());
        assertEquals("操作说明\n|地图探索\n|战斗\n|道具\n|装备\n|商城\n|存档\n|【关闭】\n|", page("【关闭】"));
        for (int i = 0; i < 3; i++)
            key(Canvas.DOWN);
        Player.press(fire());
        assertEquals("道具\n|道具的说明。\n|【返回】\n|", page("道具的说明。"));
        Player.press(fire());
        page("【关闭】");
        assertEquals(1, pages().size());
    }
}
