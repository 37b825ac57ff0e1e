package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.IdentityHashMap;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 24-28 played by keys on one game, in order: the battle's quick menu page from the page server
 * (src/test/resources/server) with its #send form, then the story charge point, the SMS purchase and
 * the paid ending's portal link. OptionsTest uses the helpers below.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChargeTest {

    @BeforeClass
    public static void start() {
        Player.start();
        assertTrue("title menu", Player.waitState(15000, 2));
        Player.sleep(300);
    }

    // ---------------------------------------------------------------- helpers (OptionsTest uses them too)

    static int num(Object o) {
        return ((Number) o).intValue();
    }

    static void until(String what, int ms, java.util.concurrent.Callable<Boolean> cond) {
        try {
            for (long end = System.currentTimeMillis() + ms; !cond.call(); Player.sleep(50))
                assertTrue(what, System.currentTimeMillis() < end);
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every string a game object shows: its own text fields and those of the items it holds. */
    static String text(Object root) {
        StringBuffer out = new StringBuffer();
        collect(root, out, new IdentityHashMap(), 0);
        return out.toString();
    }

    static void collect(Object o, StringBuffer out, IdentityHashMap seen, int depth) {
        if (o == null || depth > 6 || seen.containsKey(o))
            return;
        seen.put(o, o);
        if (o instanceof String) {
            out.append(o).append('|');
            return;
        }
        if (o instanceof Vector) {
            for (Object e : (Vector) o)
                collect(e, out, seen, depth + 1);
            return;
        }
        if (o instanceof Object[]) {
            for (Object e : (Object[]) o)
                collect(e, out, seen, depth + 1);
            return;
        }
        if (!o.getClass().getName().startsWith("unnamed."))
            return;
        for (Class c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) {
                String t = f.getType().getSimpleName();
                if (Modifier.isStatic(f.getModifiers()) || t.equals("DialogManager") || t.equals("Container")
                        || t.equals("Hashtable") || t.equals("Role"))
                    continue;
                if (f.getType().isPrimitive())
                    continue;
                f.setAccessible(true);
                try {
                    collect(f.get(o), out, seen, depth + 1);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
    }

    static Object dialogs() {
        return Player.get("GameMain", "dialogs");
    }

    /** The text of the open dialogs, bottom to top. */
    static String dialogText() {
        return text(Player.field(dialogs(), "queue"));
    }

    static Vector pages() {
        return (Vector) Player.field(Player.get("ScriptUiManager", "instance"), "screenStack");
    }

    /** The text of the top script-UI page, or "" when none is shown. */
    static String pageText() {
        Vector stack = pages();
        return stack.isEmpty() ? "" : text(Player.field(stack.lastElement(), "items"));
    }

    static Object mapScene() {
        return Player.field(Player.get("GameMain", "instance"), "battleScene");
    }

    static int[] heroTile() {
        Object hero = Player.field(mapScene(), "hero");
        return new int[] { num(Player.field(hero, "tileX")), num(Player.field(hero, "tileY")) };
    }

    static int sceneState() {
        return num(Player.field(mapScene(), "state"));
    }

    /** One step on the village map: a short press (the hero plans one tile per press), then waits until he stands still. */
    static void step(int action) {
        int[] from = heroTile();
        Player.key("keyPressed", Player.canvas.getKeyCode(action));
        Player.sleep(120);
        Player.key("keyReleased", Player.canvas.getKeyCode(action));
        int[] last = from;
        for (int stable = 0, i = 0; stable < 4 && i < 60; i++) {
            Player.sleep(100);
            if (Player.state() != 4 || mapScene() == null)
                return;
            int[] now = heroTile();
            stable = java.util.Arrays.equals(now, last) && !java.util.Arrays.equals(now, from) ? stable + 1 : 0;
            last = now;
        }
    }

    /** Walks the hero to a tile of the village, first along y, then along x. */
    static void walkTo(int x, int y) {
        for (int i = 0; i < 16 && heroTile()[1] != y; i++)
            step(heroTile()[1] < y ? Canvas.DOWN : Canvas.UP);
        for (int i = 0; i < 16 && heroTile()[0] != x; i++)
            step(heroTile()[0] < x ? Canvas.RIGHT : Canvas.LEFT);
        assertArrayEquals(new int[] { x, y }, heroTile());
    }

    /** New game with music off, the opening skipped, world map node 1 into the village. */
    static void newGameToVillage() {
        Player.pressAction(Canvas.FIRE);
        assertTrue("music prompt (first game only) or loading", Player.waitState(3000, 13, 10, 6));
        if (Player.state() == 13)
            Player.press(Player.RSK);
        assertTrue("opening cutscene", Player.waitState(15000, 6));
        Player.sleep(300);
        Player.press(Player.RSK);
        assertTrue("world map", Player.waitState(15000, 3));
        until("node list", 8000, () -> {
            Player.pressAction(Canvas.FIRE);
            return dialogText().contains("进入村庄");
        });
        Player.pressAction(Canvas.FIRE);
        assertTrue("village", Player.waitState(15000, 4));
        until("village idle", 8000, () -> mapScene() != null && num(Player.field(mapScene(), "state")) == 2);
    }

    static Object battle() {
        return Player.field(Player.get("GameMain", "instance"), "worldMap");
    }

    static void startPageServer() {
        try {
            pageserver.PageServer.main(new String[] { "src/test/resources/server", "8082" });
        } catch (java.net.BindException e) {
            // already serving (another run of these tests)
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** From the village, out by the exit tile (0,4), world map node 2 into battle 1. */
    static void villageToBattle() {
        step(Canvas.DOWN);
        for (int i = 0; i < 3; i++)
            step(Canvas.LEFT);
        assertTrue("world map", Player.waitState(15000, 3));
        until("node list", 8000, () -> {
            Player.pressAction(Canvas.FIRE);
            return dialogText().contains("迎战山贼");
        });
        Player.pressAction(Canvas.FIRE);
        assertTrue("battle", Player.waitState(15000, 5));
    }

    static int battleState() {
        return num(Player.field(battle(), "state"));
    }

    /** Past the battle intro to the player's first turn. */
    static void battleToPlayerTurn() {
        until("battle loaded", 8000, () -> battle() != null);
        until("intro closed", 15000, () -> {
            Player.pressAction(Canvas.FIRE);
            return battleState() != 0;
        });
        until("player turn", 15000, () -> battleState() == 2 && ((Vector) Player.field(dialogs(), "queue")).isEmpty());
    }

    /** What the game prints on System.err (a failed send prints its stack trace there). */
    static final java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();

    static {
        final java.io.PrintStream err = System.err;
        System.setErr(new java.io.PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                err.write(b);
                synchronized (log) {
                    log.write(b);
                }
            }

            public void write(byte[] b, int off, int len) {
                err.write(b, off, len);
                synchronized (log) {
                    log.write(b, off, len);
                }
            }
        }, true));
    }

    static String logText() {
        synchronized (log) {
            try {
                return log.toString("UTF-8");
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void fire() {
        Player.pressAction(Canvas.FIRE);
    }

    static void down(int n) {
        for (int i = 0; i < n; i++)
            Player.pressAction(Canvas.DOWN);
    }

    static void up(int n) {
        for (int i = 0; i < n; i++)
            Player.pressAction(Canvas.UP);
    }

    static int pageCount() {
        return pages().size();
    }

    /** Job 27: the battle's quick menu (#) is a page the jar lacks, so it and its image come from the page server. */
    @Test
    public void a_quickMenuPageImageAndLinksComeFromTheServer() {
        startPageServer();
        newGameToVillage();
        villageToBattle();
        battleToPlayerTurn();
        Player.press(35);
        until("quick menu page from the server", 15000, () -> pageText().contains("发短信给好友"));
        until("its image from the server", 15000,
                () -> ((java.util.Hashtable) Player.get("ScriptUiManager", "imageCache")).get("banner") != null);
        down(4);                                   // 【排行】: a page on neither side
        fire();
        until("nopage", 15000, () -> pageText().contains("页面暂时无法打开"));
        Player.press(Player.RSK);
        assertTrue(pageText().contains("发短信给好友"));
        up(1);                                     // 【活动】: a $ link
        fire();
        until("the page the request answered", 15000, () -> pageText().contains("本周活动"));
        Player.press(Player.RSK);
        assertTrue(pageText().contains("发短信给好友"));
    }

    /** Job 26: #send on the quick menu sends an SMS to sendAim with sendCont, not while the number is empty. */
    @Test
    public void b_sendPageSendsAnSmsOnlyToANumber() {
        up(1);                                     // 【发送】 with sendAim left empty
        fire();
        Player.sleep(500);
        assertFalse("nothing sent", logText().contains("message to sms://"));

        up(2);                                     // sendAim: type the number
        fire();
        until("text box", 5000, () -> javax.microedition.lcdui.Display.getDisplay(Player.midlet).getCurrent() instanceof javax.microedition.lcdui.TextBox);
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) javax.microedition.lcdui.Display.getDisplay(Player.midlet).getCurrent();
        box.setString("10086");
        javax.microedition.lcdui.CommandListener ok = (javax.microedition.lcdui.CommandListener) Player.field(box, "listener");
        ok.commandAction(new javax.microedition.lcdui.Command("确定", javax.microedition.lcdui.Command.OK, 1), box);
        until("back on the page", 5000, () -> pageText().contains("10086"));
        down(2);
        fire();
        until("sent to the number (refused unpaid)", 5000, () -> logText().contains("message to sms://10086 not sent"));

        Player.press(Player.RSK);
        assertEquals(0, pageCount());
        // the system menu's 返回标题 goes back to the title
        Player.press(Player.LSK);
        down(5);
        fire();
        until("asks first", 3000, () -> dialogText().contains("返回主界面"));
        fire();
        assertTrue("title", Player.waitState(5000, 2));
        Player.sleep(300);
    }

    static final StringBuffer platformRequests = new StringBuffer();

    static {
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> {
            synchronized (platformRequests) {
                platformRequests.append(text).append('\n');
            }
        });
    }

    /** Whether KXLegendCharge_V1.21 keeps a pending order (records 2 on) for an item. */
    static boolean pendingOrder(int itemId) throws Exception {
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("KXLegendCharge_V1.21", true);
        try {
            for (int i = 2; i <= store.getNumRecords(); i++) {
                byte[] record = store.getRecord(i);
                if (record != null && record.length >= 2 && new java.io.DataInputStream(new java.io.ByteArrayInputStream(record)).readShort() == itemId)
                    return true;
            }
            return false;
        } finally {
            store.closeRecordStore();
        }
    }

    static int chargeLevel() {
        return num(Player.get("GameMain", "chargeLevel"));
    }

    /** Job 24: the story charge point asks for payment; declined, the story does not go on, and it asks again. */
    @Test
    public void c_storyChargeStopsTheUnpaidStory() {
        newGameToVillage();
        walkTo(7, 1);
        until("the offer", 5000, () -> dialogText().contains("4元开启全部剧情"));
        assertTrue(dialogText().contains("缴费") && dialogText().contains("取消"));
        Player.press(Player.RSK);                  // decline
        until("back to walking", 5000, () -> sceneState() == 2);
        Player.sleep(1000);
        assertEquals("still in the village", 4, Player.state());
        assertEquals(0, chargeLevel());
        walkTo(6, 1);
        walkTo(7, 1);
        until("asked again", 5000, () -> dialogText().contains("4元开启全部剧情"));
    }

    /** Job 25: 缴费 shows the price page; 【点播】 sends; unpaid it fails, paid the order is kept, then settled. */
    @Test
    public void d_smsPurchaseFailsUnpaidAndOpensTheStoryPaid() throws Exception {
        fire();                                    // 缴费
        until("price page", 5000, () -> pageText().contains("【点播】"));
        assertTrue(pageText().contains("购买开启全部剧情"));
        fire();                                    // 【点播】
        until("failed", 10000, () -> pageText().contains("发送失败"));
        assertEquals(0, chargeLevel());
        assertFalse(pendingOrder(2));
        fire();                                    // 【返回】
        until("back to walking", 5000, () -> pageCount() == 0 && sceneState() == 2);
        assertEquals(4, Player.state());

        org.microemu.cldc.sms.Connection.setSendAllowed(true);
        try {
            walkTo(6, 1);
            walkTo(7, 1);
            until("the offer", 5000, () -> dialogText().contains("4元开启全部剧情"));
            fire();
            until("price page", 5000, () -> pageText().contains("【点播】"));
            fire();                                // the first, free message
            until("one sent", 10000, () -> pageText().contains("您已经发送|1|条短信"));
            assertTrue("the order is kept", pendingOrder(2));
            assertEquals(0, chargeLevel());
            fire();                                // the paid message
            until("thanks", 10000, () -> dialogText().contains("感谢您的支持"));
            assertEquals(2, chargeLevel());
            assertFalse("the order is settled", pendingOrder(2));
        } finally {
            org.microemu.cldc.sms.Connection.setSendAllowed(false);
        }
        fire();
        assertTrue("the ending", Player.waitState(10000, 6));
        assertEquals(70, num(Player.get("Scene", "nextState")));
    }

    /** Job 28: the paid ending ends on the portal link, which asks the phone to open the portal; the game ends. */
    @Test
    public void e_endingPortalLinkOpensThePortal() {
        until("the ending's last page", 30000, () -> {
            if (Player.state() == 6 && pageCount() == 0)
                fire();                            // past the full-screen text
            return pageText().contains("点击登录");
        });
        assertEquals("the title under it", 2, Player.state());
        fire();
        until("platformRequest", 5000, () -> platformRequests.toString().contains("URL: http://games.example/portal\n"));
        until("the MIDlet ends", 5000, () -> org.microemu.MIDletBridge.getCurrentMIDlet() != Player.midlet);
    }
}
