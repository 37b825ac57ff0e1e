/*
 * Builds small asset byte streams by hand in the layout readAsset parses, and draws into
 * off-screen Images whose pixels are read back, to check the game's loaders and drawing helpers.
 * start() runs once and waits for the title menu before any test. The tests reach game classes
 * through Player's reflection calls. read feeds bytes to readAsset, header writes the common frame
 * header, and pixel, filled and drawnBelow create and inspect images. ResourceCache, Hud and
 * StageManager keep static state across tests; the last test puts back the StageManager fields it
 * sets.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Asset containers, the palette index of ResourceCache, text measuring and drawing (into an Image, read back
 * by pixel), run in the MIDlet's class loader (ResourceCache finds /data only there), so the game's classes
 * are reached by reflection.
 */
public class GraphicsRulesTest {

    @BeforeClass
    public static void start() {
        Player.start();
        // Waits up to 15 seconds for game state 2.
        assertTrue("title menu", Player.waitState(15000, 2));
    }

    static Object read(byte[] bytes) {
        // A null target makes this a static call on Asset.
        return Player.callPublic(null, "Asset", "readAsset", new DataInputStream(new ByteArrayInputStream(bytes)));
    }

    static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }

    static Image filled(int w, int h, int rgb) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(rgb);
        g.fillRect(0, 0, w, h);
        return image;
    }

    /** Whether anything but white lies from row y down. */
    static boolean drawnBelow(Image image, int y) {
        // Buffer for every pixel from row y to the bottom: for a 200x120 image at y 40, that is
        // 200*80 = 16000 ints.
        int[] rgb = new int[image.getWidth() * (image.getHeight() - y)];
        image.getRGB(rgb, 0, image.getWidth(), 0, y, image.getWidth(), image.getHeight() - y);
        // Masking off alpha compares colour only, so white at any alpha counts as empty.
        for (int c : rgb)
            if ((c & 0xffffff) != 0xffffff)
                return true;
        return false;
    }

    static Object make(String type) throws Exception {
        // newInstance needs a no-argument constructor it can reach.
        return Player.type(type).newInstance();
    }

    static void setStatic(String type, String field, Object value) throws Exception {
        // getField finds public fields only.
        Player.type(type).getField(field).set(null, value);
    }

    /** The frame header: width, height, rects, one ignored byte. */
    static void header(DataOutputStream out, int type, int w, int h, int[][] rects) throws IOException {
        // writeByte keeps only the low 8 bits, so type and rect count must stay below 256.
        out.writeByte(type);
        out.writeShort(w);
        out.writeShort(h);
        out.writeByte(rects.length);
        for (int[] r : rects)
            for (int v : r)
                out.writeShort(v);
        out.writeByte(0);
    }

    @Test
    public void readAssetBuildsEachType() throws IOException {
        // type 1: a PNG without its signature and IEND chunk
        BufferedImage png = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        // The left two columns get one colour and the right two another, so each rect written
        // below covers a single colour.
        for (int x = 0; x < 4; x++)
            for (int y = 0; y < 3; y++)
                png.setRGB(x, y, x < 2 ? 0x102030 : 0xa0b0c0);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        ImageIO.write(png, "png", file);
        byte[] whole = file.toByteArray();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        header(out, 1, 4, 3, new int[][] { { 0, 0, 2, 3 }, { 2, 0, 2, 3 } });
        // The PNG signature is 8 bytes and the IEND chunk 12 bytes (length, type, CRC). Skipping 8
        // and dropping 20 therefore leaves exactly the chunks in between, and their count is
        // written before them.
        out.writeInt(whole.length - 20);
        out.write(whole, 8, whole.length - 20);
        Object frame = read(bytes.toByteArray());
        assertEquals("Frame", frame.getClass().getSimpleName());
        assertEquals(1, Player.num(frame, "mode"));
        assertEquals(4, Player.num(frame, "width"));
        assertEquals(3, Player.num(frame, "height"));
        // getFrame(1) returns the second rect as written.
        assertArrayEquals(new int[] { 2, 0, 2, 3 }, (int[]) Player.callPublic(frame, null, "getFrame", 1));
        Image image = (Image) Player.field(frame, "image");
        assertEquals(4, image.getWidth());
        // (1,2) lies in the left half and (2,0) in the right; 0xff in the alpha byte is full
        // opacity.
        assertEquals(0xff102030, pixel(image, 1, 2));
        assertEquals(0xffa0b0c0, pixel(image, 2, 0));

        // type 13: two palettes of two colours, one index per pixel
        bytes.reset();
        header(out, 13, 2, 1, new int[][] { { 0, 0, 2, 1 } });
        // Payload length: 2 count bytes + 4 colours of 4 bytes + a 4-byte int + 2 index bytes =
        // 24.
        out.writeInt(2 + 4 * 4 + 4 + 2);
        out.writeByte(2);
        out.writeByte(2);
        // Palette 0 holds the first two colours and palette 1 the next two.
        out.writeInt(0xff000011);
        out.writeInt(0xff000022);
        out.writeInt(0xff000033);
        out.writeInt(0xff000044);
        out.writeInt(2);
        // Pixel 0 takes index 1 and pixel 1 takes index 0. Palette 1 therefore gives 0xff000044
        // then 0xff000033, and palette 0 gives 0xff000011 at pixel 1.
        out.writeByte(1);
        out.writeByte(0);
        frame = read(bytes.toByteArray());
        assertEquals(13, Player.num(frame, "mode"));
        image = (Image) Player.callPublic(frame, null, "getImage", 1);
        assertEquals(2, image.getWidth());
        assertEquals(0xff000044, pixel(image, 0, 0));
        assertEquals(0xff000033, pixel(image, 1, 0));
        assertEquals(0xff000011, pixel((Image) Player.callPublic(frame, null, "getImage", 0), 1, 0));

        // type 3: two sequences (one frame, then two), parts from the shipped 8x8 image 2010
        bytes.reset();
        // Type 3: a byte type, a short duration (120, asserted below) and a byte sequence count.
        out.writeByte(3);
        out.writeShort(120);
        out.writeByte(2);
        for (int seq = 0; seq < 2; seq++) {
            out.writeByte(seq + 1);
            // Sequence 1 writes 6 and 8, the offsets asserted below.
            out.writeShort(5 + seq);
            out.writeShort(7 + seq);
            // f <= seq gives one frame for sequence 0 and two for sequence 1.
            for (int f = 0; f <= seq; f++) {
                out.writeShort(0);
                out.writeByte(1);
                out.writeShort(2010);
                out.writeByte(0);
                // Sequence 1 places its part at x 30; with the 8-wide image 2010 that makes
                // getWidth(1) 38.
                out.writeShort(seq * 30);
                out.writeShort(f);
                out.writeByte(0);
            }
        }
        Object anim = read(bytes.toByteArray());
        assertEquals("Animation", anim.getClass().getSimpleName());
        assertEquals(120, Player.num(anim, "duration"));
        assertEquals(1, ((Number) Player.callPublic(anim, null, "getFrameCount", 0)).intValue());
        assertEquals(2, ((Number) Player.callPublic(anim, null, "getFrameCount", 1)).intValue());
        assertEquals(6, ((Number) Player.callPublic(anim, null, "getOffsetX", 1)).intValue());
        assertEquals(8, ((Number) Player.callPublic(anim, null, "getOffsetY", 1)).intValue());
        assertEquals("a part at x 30, 8 wide", 38, ((Number) Player.callPublic(anim, null, "getWidth", 1)).intValue());

        // type 4: a tile layer on the shipped tileset 2030, a sprite batch and a grid
        bytes.reset();
        out.writeByte(4);
        out.writeShort(64);
        out.writeShort(48);
        out.writeByte(3);
        out.writeByte(1);
        out.writeShort(2030);
        // The 2 and 3 here give the grid two rows of three, filled row by row from the six bytes
        // below.
        out.writeShort(2);
        out.writeShort(3);
        out.writeShort(16);
        out.writeShort(16);
        out.writeByte(0);
        out.write(new byte[] { 0, 1, 2, 3, 4, 5 });
        out.writeByte(2);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(2010);
        out.writeByte(0);
        out.writeShort(11);
        out.writeShort(12);
        out.writeByte(1);
        out.writeByte(3);
        out.writeShort(8);
        out.writeShort(4);
        // The 1 and 2 here give one row of two cells, filled from the bytes 0 and 9.
        out.writeShort(1);
        out.writeShort(2);
        out.write(new byte[] { 0, 9 });
        Object scene = read(bytes.toByteArray());
        assertEquals("SceneLayer", scene.getClass().getSimpleName());
        assertEquals(64, Player.num(scene, "width"));
        assertEquals(48, Player.num(scene, "height"));
        assertEquals(3, ((Vector) Player.field(scene, "children")).size());
        Object tiles = Player.field(scene, "layer");
        assertEquals(2030, Player.num(Player.field(tiles, "tileset"), "id"));
        short[][] grid = (short[][]) Player.field(tiles, "grid");
        assertEquals("[[0, 1, 2], [3, 4, 5]]", Arrays.deepToString(grid));
        short[][] batch = (short[][]) Player.field(Player.field(scene, "overlay"), "entries");
        assertEquals(2010, batch[0][0]);
        assertEquals(11, batch[0][2]);
        assertEquals(12, batch[0][3]);
        Object cells = Player.field(scene, "group");
        assertEquals(8, Player.num(cells, "cellWidth"));
        assertEquals("[[0, 9]]", Arrays.deepToString((byte[][]) Player.field(cells, "cells")));

        // Type byte 9 is none of the handled types.
        assertNull("an unknown type gives nothing", read(new byte[] { 9, 0, 0 }));
    }

    @Test
    public void resourceCacheMapsLogicalIdsToFileAndPalette() {
        // /data/index.dat maps 14 to file 13.dat with palette 1; 13 itself uses palette 0
        Object own = Player.callPublic(null, "ResourceCache", "loadResource", 13, true);
        Object mapped = Player.callPublic(null, "ResourceCache", "loadResource", 14, true);
        assertNotNull("14 has no file of its own", mapped);
        assertNotSame(own, mapped);
        assertEquals(14, Player.num(mapped, "id"));
        assertEquals(Player.num(own, "width"), Player.num(mapped, "width"));
        assertEquals("palette 0 of 13.dat", 0xff3060c0, pixel((Image) Player.callPublic(own, null, "getImage", 0), 0, 0));
        assertEquals("palette 1 for 14", 0xffc03030, pixel((Image) Player.callPublic(null, "ResourceCache", "getImage", 14), 0, 0));
        assertNull("no such file", Player.callPublic(null, "ResourceCache", "loadResource", 7777, true));
    }

    @Test
    public void measureTextWrapsAtTheWidth() {
        int[] one = (int[]) Player.callPublic(null, "Hud", "measureText", "abcdefgh", 12, 14, 2, 100);
        assertArrayEquals("8 letters of 12 fit in 100", new int[] { 96, 16 }, one);
        int[] wrapped = (int[]) Player.callPublic(null, "Hud", "measureText", "abcdefghijklmnopq", 12, 14, 2, 100);
        assertArrayEquals("17 letters, 8 a line: 3 lines of the full width", new int[] { 100, 48 }, wrapped);
        assertArrayEquals("narrower than a letter", new int[] { 0, 0 }, (int[]) Player.callPublic(null, "Hud", "measureText", "ab", 12, 14, 2, 10));
    }

    @Test
    public void imagesNumbersAndTilesLieWhereAsked() throws Exception {
        Image screen = filled(40, 40, 0xffffff);
        Graphics g = screen.getGraphics();
        // Both opaque 2x2 images go to the same spot at alpha 255, so the second must cover the
        // first.
        Player.callPublic(null, "Hud", "drawImageWithAlpha", g, filled(2, 2, 0xff0000), 0, 0, 255);
        Player.callPublic(null, "Hud", "drawImageWithAlpha", g, filled(2, 2, 0x0000ff), 0, 0, 255);
        assertEquals("the second faded image is drawn", 0xff0000ff, pixel(screen, 1, 1));

        int[] size = (int[]) Player.callPublic(null, "Hud", "getNumberSize", 12, 0, true);
        // The width drawNumber returns must match what getNumberSize reports for the same number
        // and flags.
        assertEquals("+12 is three glyphs wide", size[0], Player.num(Player.callPublic(null, "Hud", "drawNumber", g, 12, 0, 0, 0, true, 20)));

        // The cache is cleared on both sides of the draw, so the sheet is built for this call and
        // not kept for later ones.
        Player.callPublic(null, "Hud", "clearCachedImage");
        Player.callPublic(null, "Hud", "drawTiledSheet", g, (short) 338, 5, 7, 20, 20, true);
        Player.callPublic(null, "Hud", "clearCachedImage");
        // The sheet was drawn at (5,7), so its first pixel must lie there.
        assertEquals("cached tiles start at their position", 0xff1e1e3c, pixel(screen, 5, 7));

        Object layer = make("TileLayer");
        Player.set(layer, "tileset", Player.call("ResourceCache", "loadImageResource", 2030));
        Player.set(layer, "grid", new short[][] { { 0 } });
        // The red fill that follows covers the whole image. If draw left a smaller clip behind,
        // (39,39) would stay white.
        Player.callPublic(layer, null, "draw", g, 0, 0, 0, 0, 0, 0);
        g.setColor(0xff0000);
        g.fillRect(0, 0, 40, 40);
        assertEquals("a tile layer gives the clip back", 0xffff0000, pixel(screen, 39, 39));
    }

    @Test
    public void animationsGoOn() throws Exception {
        Object sprite = Player.type("Sprite").getConstructor(int.class, int.class, int.class).newInstance(280, 0, 0);
        Player.callPublic(sprite, null, "play", 0, 0);
        // lastFrameTime is reset to 0 before each update, so every update sees enough time passed
        // to step the animation; after 12 steps, loop count 0 must still be playing.
        for (int i = 0; i < 12; i++) {
            Player.set(sprite, "lastFrameTime", 0L);
            Player.callPublic(sprite, null, "update");
        }
        assertEquals("a loop count of 0 loops forever", true, Player.field(sprite, "playing"));

        // Loads 280 into the cache first so the batch can draw it.
        Player.callPublic(null, "ResourceCache", "loadResource", 280, true);
        Object batch = make("SpriteBatch");
        // One entry for asset 280 at (10,10); the last element is the one asserted to step from 0
        // to 1.
        short[][] entries = { { 280, 0, 10, 10, 0, 0 } };
        Player.set(batch, "entries", entries);
        Player.set(batch, "palettes", new byte[] { -1 });
        Player.set(batch, "lastTicks", new long[1]);
        Player.callPublic(batch, null, "drawAsset", filled(40, 40, 0xffffff).getGraphics(), 0, 0, 0, 0, 40, 40);
        assertEquals("the batch's animation steps on", 1, entries[0][5]);
    }

    @Test
    public void textStaysInItsBox() throws Exception {
        // digits stay inside the line height on any font; a Chinese glyph drawn as a box may not
        Image box = filled(200, 120, 0xffffff);
        // Six one-digit lines in a 40-high box: nothing may be drawn from row 40 down.
        Player.callPublic(null, "TextLayout", "drawText", box.getGraphics(), "1\n2\n3\n4\n5\n6\n", 0, 0, 0, 200, 40, 0);
        assertFalse("short lines stop at the bottom", drawnBelow(box, 40));

        box = filled(200, 120, 0xffffff);
        Object[] segments = (Object[]) java.lang.reflect.Array.newInstance(Player.type("ColoredText"), 2);
        // Forty digits in a 40-wide box wrap over many lines, so the second segment begins below
        // the box and must draw nothing there.
        segments[0] = Player.type("ColoredText").getConstructor(String.class, int.class).newInstance("1234567890123456789012345678901234567890", 0);
        segments[1] = Player.type("ColoredText").getConstructor(String.class, int.class).newInstance("12", 0);
        Player.callPublic(null, "TextLayout", "drawRichText", box.getGraphics(), segments, 0, 0, 0, 40, 40, 0);
        assertFalse("later segments stop at the bottom", drawnBelow(box, 40));

        // a speaker box whose name icon does not load
        Object text = make("TextData");
        // paintBox reads these StageManager statics; the finally block resets them to null and 0
        // even if the call throws.
        Player.set(text, "bounds", new int[1][]);
        setStatic("StageManager", "current", text);
        Player.setStatic("StageManager", "slotY", 70);
        Player.setStatic("StageManager", "visibleCount", 2);
        try {
            // Icon 7777 has no file (as the cache test checks), so the box is drawn without its
            // name icon, and the text must still appear below row 40.
            Player.call("StageManager", "paintBox", box.getGraphics(), null, (short) 7777, "你好", 0, 40, 320, 70, null, Player.call("ResourceCache", "loadImageResource", 338));
        } finally {
            setStatic("StageManager", "current", null);
            Player.setStatic("StageManager", "slotY", 0);
            Player.setStatic("StageManager", "visibleCount", 0);
        }
        assertTrue("its text is drawn", drawnBelow(box, 40));
    }
}
