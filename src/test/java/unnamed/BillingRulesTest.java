/*
 * Checks how the SMS sender reports its outcome and that the charge store keeps charge info and
 * pending orders through a save and load, reaching the game's classes by reflection through
 * Player. The class setup starts the MIDlet and waits for game state 2 before any test runs. set
 * writes static fields of the game's classes, and sender and outcome build an SmsSender and wait
 * for its result. order fills the static order fields that updateChargeRecord stores, and
 * loadChargeRecord reads them back into the same fields.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 24-26: the SMS sender's outcome and the charge store KXLegendCharge_V1.21, run in the MIDlet's
 * class loader (loadChargeRecord needs the running GameMain), so the game is reached by reflection.
 */
public class BillingRulesTest {

    @BeforeClass
    public static void start() {
        Player.start();
        assertTrue("title menu", Player.waitState(15000, 2));
    }

    /**
     * Writes a static field by name on the named game class, made accessible so private fields
     * work too; any reflection failure is rethrown unchecked, so a mistyped field name fails the
     * test at once.
     */
    static void set(String type, String field, Object value) {
        try {
            Field f = Player.type(type).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The result is checked before any send starts, so a later result of 0 can only mean the send
     * itself succeeded.
     */
    static Object sender() throws Exception {
        Object sms = Player.type("SmsSender").getConstructor(String.class, String.class, int.class).newInstance("KX", "10669", 1);
        assertTrue("result does not start as sent", Player.num(sms, "result") != 0);
        return sms;
    }

    /**
     * Polls the busy flag every 20 ms and fails the test if it is still set after 5 s; result is
     * read only once busy has cleared, since it is final only then.
     */
    static int outcome(Object sms) {
        for (long end = System.currentTimeMillis() + 5000; Boolean.TRUE.equals(Player.field(sms, "busy")); Player.sleep(20))
            assertTrue("done within 5 s", System.currentTimeMillis() < end);
        return Player.num(sms, "result");
    }

    // A refused send (SecurityException -> 1) is not tested: the sms:// stand-in has no way to refuse.
    @Test
    public void smsSenderReportsFailedAndSent() throws Exception {
        Object sms = sender();
        synchronized (System.err) { // a failed send prints its stack trace, so it cannot end before this block does
            Player.callPublic(sms, null, "start2");
            assertEquals("busy when start2 returns", Boolean.TRUE, Player.field(sms, "busy"));
        }
        int failed = outcome(sms);
        // Sends are not allowed yet, so the result must be neither 0 (sent) nor 1 (refused).
        assertTrue("unpaid: not sent, not refused", failed != 0 && failed != 1);
        try {
            // Allowing sends lets the second sender report 0; the finally block turns sends off
            // again, so later tests still see failed sends.
            org.microemu.cldc.sms.Connection.setSendAllowed(true);
            sms = sender();
            Player.callPublic(sms, null, "start2");
            assertEquals("sent", 0, outcome(sms));
        } finally {
            org.microemu.cldc.sms.Connection.setSendAllowed(false);
        }
    }

    @Test
    public void chargeInfoAndPendingOrdersAreKept() {
        set("GameMain", "chargeLevel", new Byte((byte) 3));
        set("GameMain", "points", new Integer(1234567));
        set("ItemEffectManager", "maxSlots", new Short((short) 35));
        set("GameMain", "slotCount", new Integer(6));
        set("GameMain", "chargeEnabled", Boolean.FALSE);
        set("GameMain", "chargeDone", Boolean.TRUE);
        // After the save, every field is overwritten with a different value, so each assertion
        // after the load passes only if loadChargeRecord's counterpart, loadChargeInfo, restored
        // the saved value.
        Player.callPublic(null, "GameMain", "saveChargeInfo");
        set("GameMain", "chargeLevel", new Byte((byte) 0));
        set("GameMain", "points", new Integer(0));
        set("ItemEffectManager", "maxSlots", new Short((short) 20));
        set("GameMain", "slotCount", new Integer(8));
        set("GameMain", "chargeEnabled", Boolean.TRUE);
        set("GameMain", "chargeDone", Boolean.FALSE);
        Player.callPublic(null, "GameMain", "loadChargeInfo");
        assertEquals(3, ((Number) Player.get("GameMain", "chargeLevel")).intValue());
        assertEquals(1234567, ((Number) Player.get("GameMain", "points")).intValue());
        assertEquals(35, ((Number) Player.get("ItemEffectManager", "maxSlots")).intValue());
        assertEquals(6, ((Number) Player.get("GameMain", "slotCount")).intValue());
        assertEquals(Boolean.FALSE, Player.get("GameMain", "chargeEnabled"));
        assertEquals(Boolean.TRUE, Player.get("GameMain", "chargeDone"));

        // two pending orders, records 2 and 3; the second is read back
        order(false, 1, "", "", 0, "", "", "");
        Player.callPublic(null, "GameMain", "updateChargeRecord", 5);
        order(true, 2, "1066", "KX01", 400, "1067", "KX02", "资费4元");
        Player.callPublic(null, "GameMain", "updateChargeRecord", 6);
        // The order fields are reset before loading, so the values asserted below can only come
        // from the record stored under 6, not from memory or from the record stored under 5.
        order(false, 0, "", "", 0, "", "", "");
        Object game = Player.get("GameMain", "instance");
        assertEquals(Boolean.TRUE, Player.callPublic(game, null, "loadChargeRecord", 6));
        assertEquals(Boolean.TRUE, Player.get("GameMain", "smsConfigured"));
        assertEquals(2, ((Number) Player.get("GameMain", "smsFreeUsed")).intValue());
        assertEquals("1066", Player.get("GameMain", "smsCodeA"));
        assertEquals("KX01", Player.get("GameMain", "smsCodeB"));
        // order(true, 2, ...) set the sent count to n = 2 and the limit to n + 1 = 3, so the
        // stored record must keep both.
        assertEquals(2, ((Number) Player.get("GameMain", "smsSentCount")).intValue());
        assertEquals(3, ((Number) Player.get("GameMain", "smsMessageLimit")).intValue());
        assertEquals(400, ((Number) Player.get("GameMain", "smsPrice")).intValue());
        assertEquals("1067", Player.get("GameMain", "smsBackupCodeA"));
        assertEquals("KX02", Player.get("GameMain", "smsBackupCodeB"));
        assertEquals("资费4元", Player.get("GameMain", "serviceNotice"));
        // No record was stored under 7, so loading it returns false.
        assertEquals("no order for 7", Boolean.FALSE, Player.callPublic(game, null, "loadChargeRecord", 7));
    }

    /** The order fields a pending record keeps; sent count = free used, limit = free used + 1. */
    static void order(boolean configured, int n, String codeA, String codeB, int price, String backupA, String backupB, String notice) {
        set("GameMain", "smsConfigured", Boolean.valueOf(configured));
        set("GameMain", "smsFreeUsed", new Byte((byte) n));
        set("GameMain", "smsCodeA", codeA);
        set("GameMain", "smsCodeB", codeB);
        set("GameMain", "smsSentCount", new Byte((byte) n));
        set("GameMain", "smsMessageLimit", new Byte((byte) (n + 1)));
        set("GameMain", "smsPrice", new Integer(price));
        set("GameMain", "smsBackupCodeA", backupA);
        set("GameMain", "smsBackupCodeB", backupB);
        set("GameMain", "serviceNotice", notice);
    }
}
