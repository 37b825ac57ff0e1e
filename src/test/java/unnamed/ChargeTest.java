package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 24-28 played by keys on one game, in order: the battle's quick menu page from the page server
 * (src/test/resources/server) with its #send form, then the story charge point, the SMS purchase unpaid in
 * the village and paid in battle, and the paid ending's portal link. The play helpers are in Player (OptionsTest uses them too).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChargeTest {

    @BeforeClass
    public static void start() {
        Player.start();
        assertTrue("title menu", Player.waitState(15000, 2));
        // A short settle after the title menu appears, before keys are sent.
        Player.sleep(300);
    }

    // ---------------------------------------------------------------- helpers

    static void startPageServer() {
        try {
            // Serves the directory on port 8082. BindException is an IOException, so it has to be
            // caught first; a bound port means a server is already up.
            pageserver.PageServer.main(new String[] { "src/test/resources/server", "8082" });
        } catch (java.net.BindException e) {
            // already serving (another run of these tests)
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the game prints on System.err (a failed send prints its stack trace there). */
    static final java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();

    static {
        // This is installed when the class loads, before start(), so everything the game prints
        // from launch on is captured. The real stderr still gets each byte first.
        final java.io.PrintStream err = System.err;
        System.setErr(new java.io.PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                err.write(b);
                // Game threads write while the test thread reads logText, so both sides lock log.
                synchronized (log) {
                    log.write(b);
                }
            }

            // Without this override, a bulk write would enter the log one byte at a time, each
            // byte under its own lock. Here a whole chunk goes in under one lock.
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
                // The text searched for is ASCII.
                return log.toString("UTF-8");
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Job 27: the battle's quick menu (#) is a page the jar lacks, so it and its image come from the page server. */
    @Test
    public void a_quickMenuPageImageAndLinksComeFromTheServer() {
        startPageServer();
        Player.newGameToVillage();
        Player.villageToBattle();
        Player.battleToPlayerTurn();
        // 35 is the MIDP key code for #, which opens the quick menu.
        Player.press(35);
        Player.until("quick menu page from the server", 15000, () -> Player.pageText().contains("发短信给好友"));
        Player.until("its image from the server", 15000,
                () -> ((java.util.Hashtable) Player.get("ScriptUiManager", "imageCache")).get("banner") != null);
        Player.down(4);                                   // 【排行】: a page on neither side
        Player.fire();
        Player.until("nopage", 15000, () -> Player.pageText().contains("页面暂时无法打开"));
        Player.press(Player.RSK);
        assertTrue(Player.pageText().contains("发短信给好友"));
        Player.up(1);                                     // 【活动】: a $ link
        Player.fire();
        Player.until("the page the request answered", 15000, () -> Player.pageText().contains("本周活动"));
        Player.press(Player.RSK);
        assertTrue(Player.pageText().contains("发短信给好友"));
        Player.down(3);                                   // 【旧闻】: a $ link the server lacks
        Player.fire();
        Player.until("nopage for the failed request", 15000, () -> Player.pageText().contains("页面暂时无法打开"));
        Player.press(Player.RSK);
        assertTrue(Player.pageText().contains("发短信给好友"));
        // This leaves the cursor on 【活动】. The next test counts its moves from there, which holds
        // only because the methods run in name order.
        Player.up(3);
    }

    /** Job 26: #send on the quick menu sends an SMS to sendAim with sendCont, not while the number is empty. */
    @Test
    public void b_sendPageSendsAnSmsOnlyToANumber() {
        Player.up(1);                                     // 【发送】 with sendAim left empty
        Player.fire();
        Player.sleep(500);
        assertFalse("nothing sent", logText().contains("message to sms://"));

        Player.up(2);                                     // sendAim: type the number
        Player.fire();
        Player.until("text box", 5000, () -> javax.microedition.lcdui.Display.getDisplay(Player.midlet).getCurrent() instanceof javax.microedition.lcdui.TextBox);
        javax.microedition.lcdui.TextBox box = (javax.microedition.lcdui.TextBox) javax.microedition.lcdui.Display.getDisplay(Player.midlet).getCurrent();
        box.setString("10086");
        // The box's listener is taken from its field and the OK command is fired directly, not by
        // a key.
        javax.microedition.lcdui.CommandListener ok = (javax.microedition.lcdui.CommandListener) Player.field(box, "listener");
        ok.commandAction(new javax.microedition.lcdui.Command("确定", javax.microedition.lcdui.Command.OK, 1), box);
        Player.until("back on the page", 5000, () -> Player.pageText().contains("10086"));
        Player.down(2);
        Player.fire();
        // Sends are still disallowed, so the send to 10086 is refused and logged as not sent.
        Player.until("sent to the number (refused unpaid)", 5000, () -> logText().contains("message to sms://10086 not sent"));

        Player.press(Player.RSK);
        assertEquals(0, Player.pageCount());
        // Test c starts its new game from the title.
        Player.battleToTitle();
    }

    static final StringBuffer platformRequests = new StringBuffer();

    static {
        // Records the text of each platform message. Test g looks for the portal URL in it.
        org.microemu.app.ui.Message.addListener((level, title, text, t) -> {
            synchronized (platformRequests) {
                platformRequests.append(text).append('\n');
            }
        });
    }

    /** Whether KXLegendCharge_V1.21 keeps a pending order (records 2 on) for an item. */
    static boolean pendingOrder(int itemId) throws Exception {
        // Opening with create set to true means a store not yet written reads as having no orders.
        javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("KXLegendCharge_V1.21", true);
        try {
            for (int i = 2; i <= store.getNumRecords(); i++) {
                byte[] record = store.getRecord(i);
                // A record's first short is its item id. Records shorter than two bytes are
                // skipped.
                if (record != null && record.length >= 2 && new java.io.DataInputStream(new java.io.ByteArrayInputStream(record)).readShort() == itemId)
                    return true;
            }
            return false;
        } finally {
            // The store is closed in finally so each open is matched, even when a read throws.
            store.closeRecordStore();
        }
    }

    static int chargeLevel() {
        return Player.num(Player.get("GameMain", "chargeLevel"));
    }

    /** Job 24: the story charge point asks for payment; declined, the story does not go on, and it asks again. */
    @Test
    public void c_storyChargeStopsTheUnpaidStory() {
        Player.newGameToVillage();
        Player.walkTo(7, 1);
        Player.until("the offer", 5000, () -> Player.dialogText().contains("4元开启全部剧情"));
        assertTrue(Player.dialogText().contains("缴费") && Player.dialogText().contains("取消"));
        // The right soft key declines the offer.
        Player.press(Player.RSK);                  // decline
        Player.until("back to walking", 5000, () -> Player.sceneState() == 2);
        Player.sleep(1000);
        // State 4 is the village, so the story did not move on.
        assertEquals("still in the village", 4, Player.state());
        assertEquals(0, chargeLevel());
        // Stepping off and back onto (7,1) meets the charge point again.
        Player.walkTo(6, 1);
        Player.walkTo(7, 1);
        Player.until("asked again", 5000, () -> Player.dialogText().contains("4元开启全部剧情"));
    }

    /** Job 25: 缴费 shows the price page; 【点播】 sends; unpaid it fails. */
    @Test
    public void d_smsPurchaseFailsUnpaid() throws Exception {
        // The offer left open at the end of test c is accepted here.
        Player.fire();                                    // 缴费
        Player.until("price page", 5000, () -> Player.pageText().contains("【点播】"));
        assertTrue(Player.pageText().contains("购买开启全部剧情"));
        Player.fire();                                    // 【点播】
        Player.until("failed", 10000, () -> Player.pageText().contains("发送失败"));
        assertEquals(0, chargeLevel());
        assertFalse(pendingOrder(2));
        Player.fire();                                    // 【返回】
        Player.until("back to walking", 5000, () -> Player.pageCount() == 0 && Player.sceneState() == 2);
        assertEquals(4, Player.state());
    }

    /** Jobs 24-25 in battle: the charge point asks at the first player turn; the price page stands over the waiting
     *  battle; paid, the order is kept, then settled, and the battle goes on. */
    @Test
    public void e_paidChargeInBattleLetsTheBattleGoOn() throws Exception {
        Player.walkTo(7, 2);                              // round the chest at (6,3) to the village start
        Player.walkTo(3, 4);
        Player.walkTo(3, 3);
        Player.villageToBattle();
        Player.until("the offer at the first player turn", 20000, () -> {
            // Battle states 0 and 26 are the intro and the briefing, and fire moves past them.
            if (Player.battleState() == 0 || Player.battleState() == 26)
                Player.fire();                            // past the intro and the briefing
            return Player.dialogText().contains("4元开启全部剧情");
        });
        Player.top("4元开启全部剧情");                      // opened
        Player.fire();                                    // 缴费
        Player.until("price page", 5000, () -> Player.pageText().contains("【点播】"));
        Player.sleep(500);
        assertEquals("the battle waits under the page", 27, Player.battleState());
        // Sends succeed from here until the finally turns them off again.
        org.microemu.cldc.sms.Connection.setSendAllowed(true);
        try {
            Player.fire();                                // the first, free message
            Player.until("one sent", 10000, () -> Player.pageText().contains("您已经发送|1|条短信"));
            // After the free message the order is stored but not yet paid, so the level stays 0.
            assertTrue("the order is kept", pendingOrder(2));
            assertEquals(0, chargeLevel());
            Player.fire();                                // the paid message
            Player.until("thanks", 10000, () -> Player.dialogText().contains("感谢您的支持"));
            // The paid message raises the level to 2 and removes the stored order.
            assertEquals(2, chargeLevel());
            assertFalse("the order is settled", pendingOrder(2));
        } finally {
            org.microemu.cldc.sms.Connection.setSendAllowed(false);
        }
        Player.fire();
        Player.until("the battle goes on", 5000, () -> Player.battleState() == 2 && Player.dialogText().length() == 0);
        // State 5 is the battle.
        assertEquals(5, Player.state());
    }

    /** Job 24: once paid, the story goes on at the charge point: the ending. */
    @Test
    public void f_paidStoryGoesOnToTheEnding() {
        // The payment from test e outlasts the new game, so the charge point no longer stops the
        // story.
        Player.battleToTitle();
        Player.newGameToVillage();
        Player.walkTo(6, 1);
        Player.step(Canvas.RIGHT);                        // onto the charge point (7,1)
        // State 6 is the ending.
        assertTrue("the ending", Player.waitState(10000, 6));
        assertEquals(70, Player.num(Player.get("Scene", "nextState")));
    }

    /** Job 28: the paid ending ends on the portal link, which asks the phone to open the portal; the game ends. */
    @Test
    public void g_endingPortalLinkOpensThePortal() {
        Player.until("the ending's last page", 30000, () -> {
            // Being in the ending with no page up means the full-screen text is showing, and fire
            // moves on.
            if (Player.state() == 6 && Player.pageCount() == 0)
                Player.fire();                            // past the full-screen text
            return Player.pageText().contains("点击登录");
        });
        // The last page stands over the title, state 2.
        assertEquals("the title under it", 2, Player.state());
        Player.fire();
        Player.until("platformRequest", 5000, () -> platformRequests.toString().contains("URL: http://games.example/portal\n"));
        // The MIDlet counts as ended once it is no longer the current one.
        Player.until("the MIDlet ends", 5000, () -> org.microemu.MIDletBridge.getCurrentMIDlet() != Player.midlet);
    }
}
