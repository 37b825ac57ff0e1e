package unnamed;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 8: the world map's nodes drawn, its cursor, node destinations (action 40), going to the village twice. */
public class WorldMapTest {

    static int levelMap(String field) {
        // The value is read as a Number, so byte, short and int fields all work here.
        return ((Number) Player.get("LevelMap", field)).intValue();
    }

    /** Holds arrows until the cursor rests on the node with the given index among the unlocked ones. */
    static void cursorTo(int index) {
        Object node = ((Vector) Player.get("LevelMap", "unlocked")).elementAt(index);
        short[] at = (short[]) Player.field(node, "rows");
        // This gives up after 20 tries, 150 ms apart, and lets the assert below fail instead of
        // looping forever.
        for (int i = 0; i < 20 && levelMap("selectedIndex") != index; i++) {
            // Only one arrow is held at a time: X is steered first, and Y only once X is already
            // inside its band.
            if (!steer("cursorX", at[0] + 5, at[0] + 65, Canvas.LEFT, Canvas.RIGHT))
                steer("cursorY", at[1] + 2, at[1] + 18, Canvas.UP, Canvas.DOWN);
            Player.sleep(150);
        }
        assertEquals("cursor on node", index, levelMap("selectedIndex"));
    }

    /** Holds the arrow towards the band (lo, hi) on one axis until the cursor is in it or past it; false when already in it. */
    static boolean steer(String axis, int lo, int hi, int less, int more) {
        final int from = levelMap(axis);
        // The bounds are strict, so a cursor exactly on lo or hi counts as outside and is moved.
        if (from > lo && from < hi)
            return false;
        int key = Player.canvas.getKeyCode(from <= lo ? more : less);
        Player.key("keyPressed", key);
        // This may overshoot past the band; the caller's loop steers back. The key is released
        // even when the wait times out.
        Player.await(3000, () -> from <= lo ? levelMap(axis) > lo : levelMap(axis) < hi);
        Player.key("keyReleased", key);
        return true;
    }

    /** Whether a frame that LevelMap.paint draws shows a node icon (its placeholder colour). */
    static boolean nodeIconPainted() {
        javax.microedition.lcdui.Image frame = javax.microedition.lcdui.Image.createImage(320, 240);
        Player.call("LevelMap", "paint", frame.getGraphics());
        // getRGB gives ARGB, so the alpha byte is masked off before comparing.
        int[] rgb = new int[320 * 240];
        frame.getRGB(rgb, 0, 320, 0, 0, 320, 240);
        for (int c : rgb)
            if ((c & 0xffffff) == 0xc87828)
                return true;
        return false;
    }

    static void openWorldMap() {
        assertTrue("world map", Player.waitState(15000, 3));
        // World map state 3 is reached first; LevelMap state 2 only follows once its nodes are
        // shown.
        assertTrue("nodes shown", Player.await(8000, () -> levelMap("state") == 2));
    }

    /** FIRE on the node under the cursor lists its destinations; FIRE on the first goes there. */
    static void go(int state) {
        Player.pressAction(Canvas.FIRE);
        assertEquals("destinations listed", 1, Player.queue().size());
        // The single queued entry must carry exactly one action, 40.
        assertArrayEquals(new byte[] { 40 }, (byte[]) Player.field(Player.queue().elementAt(0), "actions"));
        Player.pressAction(Canvas.FIRE);
        assertTrue("arrived", Player.waitState(15000, state));
    }

    static String hero() {
        // Characters are keyed by Short; an Integer key of 1 would not be equal to it and would
        // find nothing.
        Object hero = ((Hashtable) Player.get("GameMain", "charactersById")).get(Short.valueOf((short) 1));
        return Player.field(hero, "tileX") + "," + Player.field(hero, "tileY");
    }

    static void leaveByTheExit() {
        // These steps start from arrival tile 3,3 and hold only for that start.
        for (int a : new int[] { Canvas.DOWN, Canvas.LEFT, Canvas.LEFT, Canvas.LEFT })
            Player.pressAction(a);
        openWorldMap();
    }

    /** Whether LevelMap.refreshAvailable lets through a node with these unlock conditions (an opcode and two numbers each). */
    static boolean conditionsMet(short... columns) throws Exception {
        Object node = Player.type("SpriteData").newInstance();
        Player.set(node, "columns", columns);
        Vector available = (Vector) Player.get("LevelMap", "available");
        // The node is added only for this one refresh and is removed again, so LevelMap's lists
        // end as they began.
        available.addElement(node);
        Player.call("LevelMap", "refreshAvailable");
        available.removeElement(node);
        // Removing from pending both reports whether the node passed and clears it out.
        return ((Vector) Player.get("LevelMap", "pending")).removeElement(node);
    }

    @Test
    public void nodesListTheirDestinationsAndLeadThere() throws Exception {
        Player.newGameToWorldMap();
        assertTrue("hero at level 1 or more, then quest 1 active", conditionsMet(new short[] { 2, 1, 1, 1, 1, 2 }));
        assertTrue("node icons drawn over the map", nodeIconPainted());

        cursorTo(1);                                          // "东郊": nothing enabled there yet
        Player.pressAction(Canvas.FIRE);
        assertTrue("no destinations", Player.queue().isEmpty());
        // FIRE with no destinations leaves the game on the world map.
        assertEquals(3, Player.state());

        cursorTo(0);
        go(4);
        assertEquals("3,3", hero());
        leaveByTheExit();                                     // enables "东郊"
        cursorTo(1);
        Player.pressAction(Canvas.FIRE);
        assertEquals("destinations listed", 1, Player.queue().size());
        Player.press(Player.RSK);                             // not now
        assertTrue(Player.await(2000, () -> Player.queue().isEmpty() && levelMap("state") == 2));
        cursorTo(0);
        go(4);                                                // the village a second time
        assertEquals("3,3", hero());
    }
}
