/*
 * Checks three helpers on the emulated device. EncodingReader turns UTF-8 bytes into chars and
 * rejects broken sequences. TextLayout wraps text at newlines and at a pixel width.
 * RecordStoreHelper keeps each numbered slot in a record of its own. The tests share no state and
 * may run in any order.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.UTFDataFormatException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the text and storage helpers, run on MicroEmulator's headless device. */
public class TextAndStorageTest {

    @BeforeClass
    public static void device() {
        // Runs once, before the tests that create images, measure the font and open a record
        // store.
        Player.device();
    }

    @Test
    public void encodingReaderDecodesUtf8AndEndsWithMinusOne() throws Exception {
        // These three characters take 1, 2 and 3 bytes, so six bytes come back as three chars.
        EncodingReader r = new EncodingReader(new ByteArrayInputStream("a\u00e9中".getBytes("UTF-8")));
        char[] buf = new char[8];
        assertEquals(3, r.read(buf));
        assertEquals("a\u00e9中", new String(buf, 0, 3));
        assertEquals(-1, r.read());
        assertEquals(-1, r.read(buf));
        try {
            // 0xE4 opens a three-byte sequence, but 0x41 lacks the 10xxxxxx continuation form.
            new EncodingReader(new ByteArrayInputStream(new byte[] { (byte) 0xE4, 0x41, 0x41 })).read();
            fail("a broken continuation byte must be refused");
        } catch (UTFDataFormatException expected) {
        }
    }

    @Test
    public void textLayoutBreaksAtNewlinesAndWidth() {
        Graphics g = Image.createImage(320, 240).getGraphics();
        // The width of one wide character sets the wrap width below.
        int wide = TextLayout.font.charWidth('宽');
        assertEquals(2, TextLayout.drawText(g, "一二\n三", 0, 0, 0, 300, 200, 0));
        // A width of two wide characters splits these six into three lines of two.
        assertEquals(3, TextLayout.drawText(g, "一二三四五六", 0, 0, 0, wide * 2, 200, 0));
        ColoredText[] parts = { new ColoredText("一二三", 0xff0000), new ColoredText("四五六", 0xff) };
        // the second part goes on from where the first ended: 一二 / 三四 / 五六, last line index 2
        assertEquals(2, TextLayout.drawRichText(g, parts, 0, 0, 0, wide * 2, 200, 0));
    }

    @Test
    public void recordStoreHelperKeepsEachSlotInItsRecord() {
        RecordStoreHelper store = new RecordStoreHelper("TextAndStorageTest");
        store.open();
        assertFalse(store.hasRecord(3));
        // Slot 3 is written before slot 1, leaving slot 2 empty between them.
        store.setRecord(3, new byte[] { 3 });
        store.setRecord(1, new byte[] { 1, 1 });
        assertArrayEquals(new byte[] { 3 }, store.getRecord(3));
        assertArrayEquals(new byte[] { 1, 1 }, store.getRecord(1));
        assertFalse(store.hasRecord(2));
        store.resetRecord(3);
        assertFalse(store.hasRecord(3));
        store.close();
    }
}
