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

    @BeforeClass
    public static void enterVillage() {
        Player.newGameToVillage();
        waitIdle();
    }

    /** Each test starts with an empty warehouse, 500 gold and no points. */
    @Before
    public void emptyWarehouse() {
        // The loop always removes the first entry, so it ends only if consume takes that entry out
        // of the same Vector it rereads.
        Vector entries = (Vector) Player.get("ItemEffectManager", "splitEntries");
        while (!entries.isEmpty()) {
            int[] e = (int[]) entries.elementAt(0);
            Player.call("ItemEffectManager", "consume", e[0], e[1]);
        }
        // The shop test's sums count from this gold: 500 - 150 = 350 after the purchase, then 350
        // + 12 = 362 after the sale.
        Player.setStatic("GameMain", "gold", 500);
        Player.setStatic("GameMain", "points", 0);
    }

    /** Each test ends with nothing open, the scene walking again. */
    @After
    public void closeAll() {
        // Up to eight RSK presses back out of nested dialogs and pages. The bound keeps a screen
        // that ignores RSK from looping forever, and waitIdle then fails instead.
        for (int i = 0; i < 8 && !(Player.queue().isEmpty() && pages().isEmpty()); i++)
            Player.press(Player.RSK);
        waitIdle();
    }

    static Vector pages() {
        return (Vector) Player.field(Player.call("ScriptUiManager", "getInstance"), "screenStack");
    }

    /**
     * Idle means no dialog is open, the game is in state 4 (the village, as newGameToVillage waits
     * for) and the map scene is in state 2. Fails after 3 s.
     */
    static void waitIdle() {
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Player.sleep(50))
            if (Player.queue().isEmpty() && Player.state() == 4 && Player.num(Player.mapScene(), "state") == 2)
                return;
        fail("the map scene is not back to walking");
    }

    static void give(int code, int count) {
        Player.call("ItemEffectManager", "addAmount", code, count, null);
    }

    /** How many of that item the warehouse holds (an injected weapon is one of a kind). */
    static int held(int code) {
        Vector entries = (Vector) Player.get("ItemEffectManager", "splitEntries");
        int n = 0;
        for (int i = 0; i < entries.size(); i++) {
            int[] e = (int[]) entries.elementAt(i);
            // Codes above 0xffff carry bits in the upper half, like the soul-injected sword (1 <<
            // 16) | 0x2202. Such an entry counts as one whatever its second field holds.
            if (e[0] == code)
                n += code > 0xffff ? 1 : e[1];
        }
        return n;
    }

    static Object hero() {
        return ((Vector) Player.get("GameMain", "partyRoster")).elementAt(0);
    }

    static void setHp(Object role, int hp) {
        try {
            // setShort also widens, so it works whether hp is declared short or as a wider numeric
            // field.
            java.lang.reflect.Field f = role.getClass().getDeclaredField("hp");
            f.setAccessible(true);
            f.setShort(role, (short) hp);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Slot 0 holds the armour (the headband) and slot 1 holds the weapon, as the equipment test
     * reads them.
     */
    static int equipped(int slot) {
        return ((int[]) Player.field(hero(), "equipIds"))[slot];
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
        // LSK opens the system menu, '3' the items, '*' the settings and '#' the shop. Each menu
        // is closed with RSK before the next key is pressed.
        Player.press(Player.LSK);
        assertEquals("系统|保存进度|读取进度|游戏帮助|返回标题|退出游戏|", Player.top("系统"));
        Player.press(Player.RSK);
        waitIdle();
        Player.press('3');
        assertEquals("物品|仓库|锻造|", Player.top("物品"));
        Player.press(Player.RSK);
        Player.press('*');
        assertEquals("设置|游戏选项|游戏帮助|", Player.top("设置"));
        Player.press(Player.RSK);
        Player.press('#');
        assertEquals("商城|进入商城|", Player.top("商城"));
        Player.press(Player.RSK);
        waitIdle();

        // the party list: choosing the second member shows her attributes
        Player.press('1');
        assertEquals("队伍|阿明  Lv1|小红  Lv1|", Player.top("队伍"));
        Player.pressAction(Canvas.DOWN);
        Player.press(Player.fireKey());
        // startsWith is used because the panel goes on with more lines after the level.
        assertTrue(Player.top("小红  等级 1").startsWith("小红|小红  等级 1"));
        closeAll();

        // 7: the hero's attributes; RIGHT shows the next member's
        Player.press('7');
        assertTrue(Player.top("阿明  等级").startsWith("阿明|阿明  等级 1"));
        Player.pressAction(Canvas.RIGHT);
        assertTrue(Player.top("小红  等级").indexOf("HP 80/80") != -1);
        closeAll();

        // 9: the hero's equipment; RIGHT shows the next member's
        Player.press('9');
        // This only waits for the panel; the hero's equipment is not checked here.
        Player.top("阿明|防具：");
        Player.pressAction(Canvas.RIGHT);
        assertEquals("小红|防具：无|武器：兵器2|衣甲：无|饰品：无|宝物：无|", Player.top("小红|防具"));
    }

    @Test
    public void warehouseUsesAnItemOnACharacterAndDiscards() {
        give(HERB, 3);
        give(ORE, 1);
        Object hero = hero();
        // HP 40 leaves room for the herb's 50: 40 + 50 = 90, within the maximum of 100.
        setHp(hero, 40);

        Player.press('3');
        Player.top("物品");
        Player.press(Player.fireKey());
        assertEquals("仓库|草药 x3|铁矿 x1|", Player.top("仓库"));
        // use a herb on the hero: 4 -> party -> 76 heals 50
        Player.press(Player.fireKey());
        assertEquals("使用|丢弃|取消|", Player.top("使用"));
        Player.press(Player.fireKey());
        assertTrue(Player.top("使用道具").startsWith("使用道具|阿明  Lv1  HP 40/100|"));
        Player.press(Player.fireKey());
        assertEquals("仓库|草药 x2|铁矿 x1|", Player.top("仓库|草药 x2"));
        assertEquals(90, Player.num(hero, "hp"));
        assertEquals(2, held(HERB));

        // iron ore can't be used: the game says so
        Player.pressAction(Canvas.DOWN);
        Player.press(Player.fireKey());
        Player.top("使用|丢弃");
        Player.press(Player.fireKey());
        Player.top("该道具目前不能使用");
        Player.press(Player.fireKey());

        // discard two herbs: 30 -> count -> 29 -> yes -> 25
        Player.pressAction(Canvas.UP);
        Player.press(Player.fireKey());
        Player.top("使用|丢弃");
        Player.pressAction(Canvas.DOWN);
        Player.press(Player.fireKey());
        Player.top("丢弃草药");
        // RIGHT raises the discard count from 1 to 2.
        Player.pressAction(Canvas.RIGHT);
        Player.press(Player.fireKey());
        Player.top("是否丢弃2个草药?");
        Player.press(Player.fireKey());
        // Once both herbs are gone their entry leaves the list entirely rather than showing x0.
        assertEquals("仓库|铁矿 x1|", Player.top("仓库|铁矿"));
        assertEquals(0, held(HERB));
        assertEquals(1, held(ORE));
    }

    @Test
    public void equipmentPanelUnequipsChangesForgesAndInjectsASoul() {
        Player.press('9');
        Player.top("阿明|防具：头巾");
        // unequip the headband (34): it goes to the warehouse
        Player.press(Player.fireKey());
        assertEquals("更换|卸下|注灵|锻造|取消|", Player.top("更换"));
        Player.pressAction(Canvas.DOWN);
        Player.press(Player.fireKey());
        Player.top("防具：无");
        // The headband leaves slot 0, which reads 0, and arrives in the warehouse as one piece.
        assertEquals(0, equipped(0));
        assertEquals(1, held(0x2001));
        // change (14): the list of what fits the slot, choosing equips it (15)
        Player.press(Player.fireKey());
        Player.top("更换");
        Player.press(Player.fireKey());
        assertEquals("装备列表|头巾 x1|装备：确认键  取消：右软键|", Player.top("装备列表"));
        Player.press(Player.fireKey());
        Player.top("防具：头巾");
        assertEquals(0x2001, equipped(0));
        assertEquals(0, held(0x2001));

        // forging the weapon (65) without ore: the game says the materials are missing
        Player.pressAction(Canvas.DOWN);
        Player.press(Player.fireKey());
        Player.top("更换");
        // Three DOWNs go from 更换 to 锻造, the fourth entry of 更换|卸下|注灵|锻造|取消.
        for (int i = 0; i < 3; i++)
            Player.pressAction(Canvas.DOWN);
        Player.press(Player.fireKey());
        Player.top("材料不够，无法锻造！");
        Player.press(Player.fireKey());
        // with one ore: confirm (66), the sword replaces the weapon and the ore is used up
        give(ORE, 1);
        Player.press(Player.fireKey());
        Player.top("更换");
        for (int i = 0; i < 3; i++)
            Player.pressAction(Canvas.DOWN);
        Player.press(Player.fireKey());
        Player.top("是否锻造该装备？");
        Player.press(Player.fireKey());
        Player.top("锻造成功");
        assertEquals(0x2202, equipped(1));
        assertEquals(0, held(ORE));
        Player.press(Player.fireKey());
        Player.top("武器：铁剑");

        // soul injection (53 -> 54 -> 55)
        give(SOUL, 1);
        Player.press(Player.fireKey());
        Player.top("更换");
        // Two DOWNs reach 注灵, the third entry.
        Player.pressAction(Canvas.DOWN);
        Player.pressAction(Canvas.DOWN);
        Player.press(Player.fireKey());
        assertEquals("灵魂列表|剑魂 x1|注入：确认键  取消：右软键|", Player.top("灵魂列表"));
        Player.press(Player.fireKey());
        Player.top("是否注入该武器？");
        Player.press(Player.fireKey());
        Player.top("武器：铁剑·改");
        // The injected sword keeps 0x2202 in the low 16 bits and adds 1 in the upper half.
        assertEquals((1 << 16) | 0x2202, equipped(1));
        assertEquals(0, held(SOUL));

        // the forge panel (3, 锻造): a sword from a held 兵器1 and an ore (28 -> 7), equipped on whom the player picks (68 -> 67)
        give(0x2201, 1);
        give(ORE, 1);
        Player.press(Player.RSK);
        Player.press('3');
        Player.top("物品");
        Player.pressAction(Canvas.DOWN);
        Player.press(Player.fireKey());
        assertEquals("锻造|铁剑|", Player.top("锻造|"));
        Player.press(Player.fireKey());
        Player.top("锻造|取消");
        Player.press(Player.fireKey());
        Player.top("是否锻造该装备？");
        Player.press(Player.fireKey());
        Player.top("锻造成功！是否要选择装备对象");
        Player.press(Player.fireKey());
        assertTrue(Player.top("选择装备对象").startsWith("选择装备对象|阿明  Lv1  HP "));
        Player.press(Player.fireKey());
        Player.top("铁剑（材料不足）");
        // The new plain sword replaces the injected one, which goes to the warehouse and counts as
        // one there.
        assertEquals(0x2202, equipped(1));
        assertEquals(0, held(0x2201));
        assertEquals(0, held(ORE));
        assertEquals(1, held((1 << 16) | 0x2202));
    }

    @Test
    public void shopBuysSellsAndTradesPoints() {
        Player.press(Player.RSK);
        assertEquals("< 道具 >|铁矿  150金|", Player.top("< 道具 >"));
        // buy one ore: 45 -> count -> 46 -> yes -> 9
        Player.press(Player.fireKey());
        Player.top("购买铁矿");
        Player.press(Player.fireKey());
        Player.top("是否购买1个铁矿?");
        Player.press(Player.fireKey());
        Player.top("您购买了1个铁矿，花费了150金钱。");
        // 500 - 150 = 350.
        assertEquals(350, Player.gold());
        assertEquals(1, held(ORE));
        Player.press(Player.fireKey());
        // eleven ores cost more than the party has: refused, nothing changes
        Player.top("< 道具 >");
        Player.press(Player.fireKey());
        Player.top("购买铁矿");
        // One DOWN takes the count from 1 to 11. At 11 × 150 = 1650 against 350 gold, the purchase
        // is refused.
        Player.pressAction(Canvas.DOWN);
        Player.press(Player.fireKey());
        Player.top("是否购买11个铁矿?");
        Player.press(Player.fireKey());
        Player.top("金钱不够！");
        assertEquals(350, Player.gold());
        assertEquals(1, held(ORE));
        Player.press(Player.fireKey());

        // sell it back: 47 -> count -> 48 -> yes -> 8, at a quarter of its value
        Player.pressAction(Canvas.LEFT);
        Player.pressAction(Canvas.LEFT);
        assertEquals("< 出售 >|铁矿 x1|", Player.top("< 出售 >"));
        Player.press(Player.fireKey());
        assertEquals("出售|取消|", Player.top("出售|取消"));
        Player.press(Player.fireKey());
        Player.top("卖出铁矿");
        Player.press(Player.fireKey());
        Player.top("是否卖出1个铁矿?");
        Player.press(Player.fireKey());
        Player.top("< 出售 >|");
        // 350 + 12 = 362.
        assertEquals(362, Player.gold());
        assertEquals(0, held(ORE));

        // the points tab: a bag of gold for 10 points (56 -> 57)
        Player.setStatic("GameMain", "points", 10);
        Player.pressAction(Canvas.RIGHT);
        assertTrue(Player.top("< 积分 >").startsWith("< 积分 >|金币袋  10积分|草药包  10积分|"));
        Player.press(Player.fireKey());
        Player.top("购买|取消");
        Player.press(Player.fireKey());
        Player.top("购买金币袋，您需要花费10积分。确定购买吗？");
        Player.press(Player.fireKey());
        // The gold may arrive after the confirm rather than at once, so this polls for up to 2 s
        // before checking 362 + 100 = 462.
        for (long end = System.currentTimeMillis() + 2000; Player.gold() == 362 && System.currentTimeMillis() < end; )
            Player.sleep(50);
        assertEquals(462, Player.gold());
        assertEquals(0, ((Number) Player.get("GameMain", "points")).intValue());

        // the chest key is paid by SMS: its price page, then the unpaid send
        for (int i = 0; i < 5; i++)
            Player.pressAction(Canvas.DOWN);
        Player.top("偷天盗圣");
        Player.press(Player.fireKey());
        Player.top("购买|取消");
        Player.press(Player.fireKey());
        // The SMS price shows on a script-UI page, not in a dialog, so it is read with page()
        // rather than Player.top.
        assertTrue(page("【点播】").startsWith("购买偷天盗圣，您需要花费|2|"));
        Player.press(Player.fireKey());
        page("发送失败");
        assertEquals(Boolean.FALSE, Player.call("GameMain", "isCharged"));
    }

    /** Job 5: a yes/no whose second choice needs 10 gold refuses it with 5 (opcode 7, action 52). */
    @Test
    public void secondChoiceNeedsItsGold() {
        Player.setGold(5);
        // Row 0 is empty, so only the second choice carries a condition: 5 gold against the 10 it
        // needs.
        Player.set(null, "eventConditions", new short[][] { {}, { 5, 0, 10 } });
        Player.callPublic(Player.get("GameMain", "instance"), null, "handleAction", (byte) 52, null);
        // The message is the dialog's own text, so a failure shows what was actually displayed.
        assertTrue(Player.topText(), Player.topText().contains("所需金钱不足"));
    }

    /** Job 11: losing two headbands with one in the warehouse takes one worn, not every one worn. */
    @Test
    public void consumingMoreThanHeldTakesOnlyTheMissingWornOne() {
        give(0x2001, 1);
        // The second member wears a headband too, so the test can tell which worn copy is taken.
        int[] mate = (int[]) Player.field(((Vector) Player.get("GameMain", "partyRoster")).elementAt(1), "equipIds");
        mate[0] = 0x2001;
        // Asks for 2 with 1 in the warehouse, so exactly one worn copy must go.
        Player.call("ItemEffectManager", "consume", 0x2001, 2);
        assertEquals("the hero's, first in the party, is taken", 0, equipped(0));
        assertEquals(0x2001, mate[0]);
        ((int[]) Player.field(hero(), "equipIds"))[0] = 0x2001;
        mate[0] = 0;
    }

    /** Job 22: rewards not kept (warehouse full, or only tried before a purchase) are undone whole. */
    @Test
    public void rewardsNotKeptAreUndoneWhole() {
        // 600 herbs leave no free slot out of the 20.
        give(HERB, 600);                                      // 20 slots: full
        // Besides the herb and gold it takes away, the reward adds a headband that cannot fit, so
        // the whole reward must be undone, as the three assertions check.
        Player.call("ItemEffectManager", "applyEffects", new short[] { 3, HERB, -1, 5, -1, -100, 3, 0x2001, 1 }, false, true, false);
        assertEquals("the herb lost comes back", 600, held(HERB));
        assertEquals("the gold lost comes back", 500, Player.gold());
        assertEquals("the headband worn stays", 0x2001, equipped(0));

        // tried with every member at the top level: the slots added are taken back
        Vector party = (Vector) Player.get("GameMain", "partyRoster");
        for (int i = 0; i < party.size(); i++)
            Player.set(party.elementAt(i), "level", (short) 99);
        // With every member at level 99 the call returns false, and the slot count stays at 20.
        assertEquals(Boolean.FALSE, Player.call("ItemEffectManager", "applyEffects", new short[] { 1, 5, 9, 1 }, false, true, true));
        assertEquals(20, Player.num(Player.get("ItemEffectManager", "maxSlots")));
        // Levels are put back for the later tests in this JVM.
        for (int i = 0; i < party.size(); i++)
            Player.set(party.elementAt(i), "level", (short) 1);
    }

    @Test
    public void systemMenuHelpListsSevenTopicsAndShowsOne() {
        Player.press(Player.LSK);
        Player.top("系统");
        Player.pressAction(Canvas.DOWN);
        Player.pressAction(Canvas.DOWN);
        Player.press(Player.fireKey());
        // Each topic ends in "\n" before its separator.
        assertEquals("操作说明\n|地图探索\n|战斗\n|道具\n|装备\n|商城\n|存档\n|【关闭】\n|", page("【关闭】"));
        // Three DOWNs go from 操作说明 to 道具, the fourth topic.
        for (int i = 0; i < 3; i++)
            Player.pressAction(Canvas.DOWN);
        Player.press(Player.fireKey());
        assertEquals("道具\n|道具的说明。\n|【返回】\n|", page("道具的说明。"));
        Player.press(Player.fireKey());
        page("【关闭】");
        // Coming back from a topic leaves only the list page, with no second page stacked on it.
        assertEquals(1, pages().size());
    }
}
