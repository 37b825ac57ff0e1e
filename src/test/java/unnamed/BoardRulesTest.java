package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 4, 19, 21: the battle board's geometry, which tiles can be stepped on, and a unit's move range; job 3: a scene event's start condition. */
public class BoardRulesTest {

    static final int B = 0x8000; // blocked bit

    @BeforeClass
    public static void device() {
        Player.device();
    }

    /** A board as /data/<id>.map holds it: rows x cols tiles, half tile 14 x 7, no objects. */
    static Battle board(int[][] tiles, int anchorX, int anchorY, int baseHeight) throws IOException {
        // This is the layout MarkerElement.load reads: rows, columns, half tile width and height,
        // then one short per tile row by row, then anchor x and y, base height, screen offsets and
        // object count.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(tiles.length);
        // The column count comes from the first row, so every row must be as long.
        out.writeInt(tiles[0].length);
        out.writeInt(14);
        out.writeInt(7);
        for (int y = 0; y < tiles.length; y++)
            for (int x = 0; x < tiles[y].length; x++)
                out.writeShort(tiles[y][x]);
        out.writeInt(anchorX);
        out.writeInt(anchorY);
        out.writeInt(baseHeight);
        out.writeInt(100); // offsetX
        out.writeInt(50);  // offsetY
        out.writeInt(0);   // objects
        Battle battle = new Battle(new SceneLayer());
        battle.board = new MarkerElement();
        battle.board.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        return battle;
    }

    @Test
    public void tilesSitOnTheIsometricGrid() throws IOException {
        // 3 rows of 4 columns, each tile's height its column number
        int[][] tiles = { { 0, 1, 2, 3 }, { 0, 1, 2, 3 }, { 0, 1, 2, 3 } };
        // This height breaks the column pattern so that tileToPixelY's height term shows: 5 x 7 =
        // 35 is taken off.
        tiles[2][1] = 5;
        MarkerElement m = board(tiles, 2, 0, 1).board;
        // anchor (2,0) over base height 1: x shifts left by 2 half widths, y by 1 - 2 half heights
        assertEquals(100 - 28, m.screenOffsetX);
        assertEquals(50 + 7 - 14, m.screenOffsetY);
        assertEquals(5, m.tiles[2][1]);
        // tileIndex(x, y) is y x columns + x: 2 x 4 + 1 = 9.
        assertEquals(2 * 4 + 1, m.tileIndex(1, 2));
        // 72 is screenOffsetX: (1 - 2) x 14 + 72 = 58.
        assertEquals((1 - 2) * 14 + 72, m.tileToPixelX(1, 2));
        // 43 is screenOffsetY: 21 + 43 - 35 = 29.
        assertEquals((1 + 2) * 7 + 43 - 5 * 7, m.tileToPixelY(1, 2));
        assertEquals((3 + 0) * 7 + 43 - 3 * 7, m.tileToPixelY(3, 0));
    }

    @Test
    public void stepsNeedAnOpenTileInBoundsWithinTheClimbLimit() throws IOException {
        // B | 1 is blocked yet keeps height 1, because the blocked bit sits above the height.
        Battle b = board(new int[][] { { 0, 1, 2 }, { B | 1, 0, 0 }, { 0, 0, 0 } }, 0, 0, 0);
        assertEquals(1, b.heightAt(0, 1));
        assertTrue(b.isWalkable(1, 0));
        assertFalse(b.isWalkable(0, 1));
        assertTrue("climb of one", b.canStep(0, 0, 1, 0, 1));
        assertFalse("climb of two", b.canStep(0, 0, 2, 0, 1));
        assertTrue("two allowed", b.canStep(0, 0, 2, 0, 2));
        // The climb limit holds downhill too: going from height 2 to 0 fails with limit 1.
        assertFalse("drop of two", b.canStep(2, 0, 1, 1, 1));
        assertFalse("blocked, though level", b.canStep(0, 0, 0, 1, 5));
        // Stepping off the 3 x 3 board on any side fails whatever the limit.
        assertFalse(b.canStep(0, 0, -1, 0, 5));
        assertFalse(b.canStep(2, 2, 3, 2, 5));
        assertFalse(b.canStep(2, 2, 2, 3, 5));
        // A level step passes even with limit 0.
        assertTrue(b.canStep(1, 2, 2, 2, 0));
    }

    @Test
    public void moveRangeStopsAtBlockedAndTooHighTiles() throws IOException {
        // a step costs 50, uphill 62, downhill 38: up one and on (0,2) is 112, beyond two steps' 100
        Battle b = board(new int[][] {
                { 0, 0, 0, 0, 0 },
                { 0, 0, B, 0, 0 },
                { 1, 1, 0, 2, 0 },
                { 0, 0, 0, 0, 0 },
                { 0, 0, 0, 0, 0 } }, 0, 0, 0);
        Role unit = new Role();
        unit.team = 2;
        unit.baseStats[6] = 100; // two steps of 50
        unit.tileX = 2;
        unit.tileY = 2;
        // (1,2) costs 62 uphill, and (1,1) costs 62 + 38 = 100. (3,2), two higher and beside the
        // start, stays out, as does the blocked (2,1). The start tile itself counts.
        Role.markReach(unit, b, new Hashtable());
        boolean[][] reach = new boolean[5][5];
        // reachTiles holds x, y pairs, and reach is indexed [y][x] like the board.
        for (int i = 0; i < unit.reachTiles.length; i += 2)
            reach[unit.reachTiles[i + 1]][unit.reachTiles[i]] = true;
        boolean[][] expected = {
                { false, false, false, false, false },
                { false, true, false, false, false },
                { false, true, true, false, false },
                { false, true, true, true, false },
                { false, false, true, false, false } };
        for (int y = 0; y < 5; y++)
            for (int x = 0; x < 5; x++)
                assertEquals("(" + x + "," + y + ")", expected[y][x], reach[y][x]);
        assertEquals("a marker on each reachable tile", 7, b.board.layers[0].size());
    }

    @Test
    public void anEventWaitingForAnotherToStartRunsThoughThatOneFinishedAsItStarted() {
        Scene scene = new Scene();
        GameData.SceneEvent first = new GameData.SceneEvent(scene), second = new GameData.SceneEvent(scene);
        first.id = 1;
        first.action = new short[] { 9, -1 };   // ends event -1 (there is none), then itself: done at once
        second.condition = new short[] { 2, 1, 0 }; // once event 1 has started
        scene.events = new GameData.SceneEvent[] { first, second };
        first.start();
        // State 2 is done: the action ended the event at once.
        assertEquals(2, first.state);
        // The condition asks only that event 1 has started, so a finished event still meets it.
        assertTrue(second.isSatisfied());
    }
}
