/*
 * Drives the dialog manager directly with key bits and a recording sink, checking focus movement
 * and wrapping, input dropped while a dialog opens, the action and params each dialog hands on,
 * and a number dialog's bounds. device() puts the counter's images into ResourceCache once, before
 * any test runs. Each section closes all dialogs and shows one. It then calls open until the top
 * dialog has finished opening, and presses keys through key, reading the results from the sink's
 * list.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9 and the dialogs of jobs 10-13: keys reach GameMain.dialogs as GameCanvas.keyPressed sets them. */
public class DialogRulesTest {

    /**
     * Each key is a separate bit, so key() can OR one into GameCanvas's key fields and later clear
     * that bit alone.
     */
    static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 65536, RSK = 262144;

    /** What the dialogs hand on. */
    static final class Sink implements EventSink {
        /**
         * Each entry is an Object[] of the boxed action and the params array, in arrival order;
         * the first test reads them by index 0, 1 and 2 across its three sections.
         */
        final Vector got = new Vector();

        public void handleAction(byte action, int[] params) {
            got.addElement(new Object[] { new Byte(action), params });
        }
    }

    @BeforeClass
    public static void device() throws Exception {
        Player.device();
        // the counter's arrows and digits, from the shipped /data (ResourceCache finds /data only in the MIDlet)
        Asset.indexTable = new short[0][2];
        Asset.paletteIndices = new byte[0];
        // Each id is read from /data/<id>.dat on the test classpath and stored under its Integer
        // key, so the dialogs' lookups for these ids find them in the cache.
        int[] ids = { 2010, 280, 281, 283, 284, 522, 523, 524 };
        for (int i = 0; i < ids.length; i++)
            ResourceCache.cache.put(new Integer(ids[i]), Asset.readAsset(new DataInputStream(DialogRulesTest.class.getResourceAsStream("/data/" + ids[i] + ".dat"))));
    }

    /**
     * The top dialog is the queue's last element.
     */
    static SelectableItem top() {
        return (SelectableItem) GameMain.dialogs.queue.lastElement();
    }

    /** Runs the dialogs until the top one has finished opening. */
    static void open(Sink sink) {
        // Updates the dialogs every 20 ms and fails the test if animState has not reached 2 within
        // two seconds.
        for (long end = System.currentTimeMillis() + 2000; top().animState != 2; Player.sleep(20)) {
            assertTrue("opens within 2 s", System.currentTimeMillis() < end);
            GameMain.dialogs.update(sink);
        }
    }

    /**
     * Only keyState is cleared after the single update; pressedKeys keeps whatever that update
     * left in it.
     */
    static void key(Sink sink, int bit) {
        GameCanvas.pressedKeys |= bit;
        GameCanvas.keyState |= bit;
        GameMain.dialogs.update(sink);
        GameCanvas.keyState &= ~bit;
    }

    static int focus() {
        return top().focusIndex;
    }

    @Test
    public void dialogMovesSkipsAndWrapsFireHandsOnRightSoftKeyCancels() {
        Sink sink = new Sink();
        DialogManager dialogs = GameMain.dialogs;
        dialogs.closeAll();
        // a prompt: its text (not selectable), then three choices
        dialogs.show("选哪个？", (byte) 9, new String[] { "甲", "乙", "丙" }, new byte[] { 11, 12, 13 }, 0);
        key(sink, FIRE);
        open(sink);
        assertEquals("FIRE while opening is dropped", 0, sink.got.size());
        assertEquals("the text is skipped", 1, focus());
        key(sink, UP);
        assertEquals("UP from the first choice wraps to the last", 3, focus());
        key(sink, DOWN);
        assertEquals("DOWN wraps past the text", 1, focus());
        key(sink, DOWN);
        key(sink, FIRE);
        assertEquals(1, sink.got.size());
        Object[] got = (Object[]) sink.got.elementAt(0);
        assertEquals(new Byte((byte) 12), got[0]);
        assertArrayEquals(new int[] { 1 }, (int[]) got[1]);

        // a yes/no box: yes hands on its action and params
        dialogs.closeAll();
        dialogs.showDialog((short) -1, (short) 0, (short) 0, (short) 0, "确定吗？", 0, (byte) 1, (byte) 17, new int[] { 5, 6 });
        open(sink);
        key(sink, FIRE);
        got = (Object[]) sink.got.elementAt(1);
        assertEquals(new Byte((byte) 17), got[0]);
        assertArrayEquals(new int[] { 5, 6 }, (int[]) got[1]);

        // the right soft key sends the prompt's cancel action, and the prompt closes
        dialogs.closeAll();
        dialogs.show(null, (byte) 9, new String[] { "甲" }, new byte[] { 11 }, 0);
        open(sink);
        // The cancel action is the byte 9 given to show, not a choice's action.
        key(sink, RSK);
        got = (Object[]) sink.got.elementAt(2);
        assertEquals(new Byte((byte) 9), got[0]);
        for (long end = System.currentTimeMillis() + 2000; !dialogs.queue.isEmpty() && System.currentTimeMillis() < end; Player.sleep(20))
            dialogs.update(sink);
        assertTrue("closed", dialogs.queue.isEmpty());
        // A count still at 3 shows that closing handed on nothing more.
        assertEquals(3, sink.got.size());
    }

    @Test
    public void numberDialogStaysWithinItsBounds() {
        Sink sink = new Sink();
        DialogManager dialogs = GameMain.dialogs;
        dialogs.closeAll();
        dialogs.showNumberDialog("数量", 0, 1, 15, 0, "", 0, false, 0, 0, (byte) 45, new int[] { 7 });
        open(sink);
        // Each pair is a key and the value expected after it: LEFT/RIGHT step by 1 and UP/DOWN by
        // 10, held within 1..15. For example, DOWN from 12 gives 15 rather than 22, and UP from 4
        // gives 1 rather than -6.
        int[][] steps = { { UP, 1 }, { RIGHT, 2 }, { DOWN, 12 }, { DOWN, 15 }, { RIGHT, 15 }, { LEFT, 14 }, { UP, 4 }, { UP, 1 }, { LEFT, 1 }, { DOWN, 11 } };
        for (int i = 0; i < steps.length; i++) {
            key(sink, steps[i][0]);
            assertEquals("step " + i, new Integer(steps[i][1]), dialogs.params.get("数量"));
        }
        // FIRE hands on the dialog's own action 45 and params {7}; the chosen value stays in
        // dialogs.params.
        key(sink, FIRE);
        Object[] got = (Object[]) sink.got.elementAt(0);
        assertEquals(new Byte((byte) 45), got[0]);
        assertArrayEquals(new int[] { 7 }, (int[]) got[1]);
        assertEquals(new Integer(11), dialogs.params.get("数量"));
    }
}
