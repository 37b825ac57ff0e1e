package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 4-7 in the village (scene 1), played in order in one game: walking and the pushable
 * box, talking to the elder, the two quests, the two chests.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExploreTest {
    static final short HERO = 1, ELDER = 20, BOX = 31488, HERB = 0x1001, ORE = 0x1002, SOUL = 0x300F;

    /**
     * One game for the whole class. The name prefixes a_ to d_ fix the order, and each test starts
     * on the tile and facing the previous one left.
     */
    @BeforeClass
    public static void intoTheVillage() {
        Player.newGameToVillage();
    }

    static String tile(Object role) {
        return Player.field(role, "tileX") + "," + Player.field(role, "tileY");
    }

    static int questStatus(int id) {
        for (Object q : (Object[]) Player.get("QuestManager", "quests"))
            if (((Number) Player.field(q, "id")).intValue() == id)
                return ((Number) Player.field(q, "status")).intValue();
        throw new AssertionError("no quest " + id);
    }

    static void walk(int... actions) {
        for (int a : actions)
            press(a);
    }

    /** Whether the village waits for a key: the hero stands still and no box is opening or closing. */
    static boolean settled() {
        Object hero = Player.field(Player.mapScene(), "hero");
        int[] path = (int[]) Player.field(hero, "moveTiles");
        Vector q = Player.queue();
        // moveTiles holds x,y pairs, so the last step index is length/2 - 1; for 3 tiles that is 6
        // entries and index 2.
        return (path == null || Player.num(hero, "pathIndex") == path.length / 2 - 1)
                && (q.isEmpty() || Player.num(q.lastElement(), "animState") == 2);
    }

    /** Presses a key once the village waits for one, and waits until it has acted: on a loaded machine a press in a step or a box's opening is lost. */
    static void press(int action) {
        // Waiting before the press keeps it from being lost mid-step; waiting after lets the next
        // assertion see its result.
        Player.await(3000, ExploreTest::settled);
        Player.pressAction(action);
        Player.await(3000, ExploreTest::settled);
    }

    /** Presses FIRE until the condition holds, at most n times, giving the game a second to get there after each. */
    static boolean fireUntil(int n, java.util.function.BooleanSupplier until) {
        // Stops pressing as soon as the condition holds. The final await re-checks, so the result
        // also covers the last press.
        for (int i = 0; i < n && !Player.await(1000, until); i++)
            press(Canvas.FIRE);
        return Player.await(1000, until);
    }

    static boolean contains(String field, int id) {
        Vector v = (Vector) Player.field(Player.mapScene(), field);
        return v != null && v.contains(Player.role(id));
    }

    /** Whether the scene marks its region 1, quest 2's place (the trigger tile (6,6)). */
    static boolean placeMarked() {
        Vector v = (Vector) Player.field(Player.mapScene(), "highlightGrids");
        // The Vector holds Shorts, so an Integer 1 would never match.
        return v != null && v.contains(Short.valueOf((short) 1));
    }

    /** Job 4: title slides in, arrows walk, a blocked step, the context button, the box slides on FIRE. */
    @Test
    public void a_walkAndPushTheBox() {
        assertEquals("map title", "小村庄", Player.field(Player.mapScene(), "routeText"));
        assertEquals("3,3", tile(Player.role(HERO)));
        walk(Canvas.LEFT, Canvas.DOWN);
        assertEquals("2,4", tile(Player.role(HERO)));
        assertEquals("context button: push", 1, ((Number) Player.get("GameMain", "menuState")).intValue());
        // The hero stays on 2,4 because the step is blocked.
        press(Canvas.DOWN);                                   // the box stands there
        assertEquals("2,4", tile(Player.role(HERO)));
        press(Canvas.FIRE);
        assertTrue("box slides to the edge", Player.await(3000, () -> "2,7".equals(tile(Player.role(BOX)))));
        assertTrue("exit named when near", Player.await(6000, () -> "通向：世界地图".equals(Player.field(Player.mapScene(), "routeText"))));
    }

    /** Job 5: FIRE facing the elder opens his text box, then his yes/no choice that needs 10 gold: yes without it is refused. */
    @Test
    public void b_talk() throws Exception {
        walk(Canvas.UP, Canvas.UP, Canvas.RIGHT, Canvas.RIGHT, Canvas.RIGHT);
        assertEquals("4,2", tile(Player.role(HERO)));
        assertEquals("context button: talk", 2, ((Number) Player.get("GameMain", "menuState")).intValue());
        // Zero gold makes the elder's yes fail. 500 is restored at the end for c_quests, which
        // accepts with gold.
        Player.setGold(0);
        press(Canvas.FIRE);
        assertEquals("text box", 3, Player.sceneState());
        assertEquals("帮我去东边看看好吗？", Player.spokenLine());
        // Each FIRE advances the text box until the choice dialog is queued.
        assertTrue("choice", fireUntil(4, () -> !Player.queue().isEmpty()));
        assertTrue(Player.topText(), Player.topText().contains("需要10金钱"));
        press(Canvas.FIRE);                                   // yes, without the gold
        assertTrue(Player.topText(), Player.topText().contains("所需金钱不足"));
        assertTrue(fireUntil(3, () -> Player.sceneState() == 2));
        assertNull("the elder does not go on", Player.spokenLine());
        Player.setGold(500);
    }

    /** Job 6: quest 1 (marked on the elder) completes by talking to him and gives a herb; quest 2, given and accepted in his dialog, marks its trigger tile and completes there. */
    @Test
    public void c_quests() {
        assertEquals(2, questStatus(1));
        assertEquals("given by the elder's dialog", 2, questStatus(2));
        assertTrue("quest 2's place marked", placeMarked());
        assertTrue("quest 1 target marked", contains("highlightNpcs", ELDER));
        press(Canvas.FIRE);
        assertEquals("quest 1 done", 4, questStatus(1));
        assertEquals("你来了！这是给你的谢礼。", Player.spokenLine());
        assertTrue(fireUntil(6, () -> Player.sceneState() == 2));
        assertEquals("reward", 1, Player.count(HERB));
        assertFalse("marker gone", contains("highlightNpcs", ELDER));
        press(Canvas.FIRE);
        assertTrue("choice", fireUntil(4, () -> !Player.queue().isEmpty()));
        press(Canvas.FIRE);                                   // yes, with 500 gold
        assertEquals("太好了，拜托你了！", Player.spokenLine());
        assertTrue(fireUntil(4, () -> Player.sceneState() == 2));
        // From 4,2, four steps down reach 4,6 and RIGHT reaches 5,6. Quest 2 stays at 2 until the
        // hero steps onto 6,6.
        walk(Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.DOWN, Canvas.RIGHT);
        assertEquals(2, questStatus(2));
        press(Canvas.RIGHT);
        assertEquals("6,6", tile(Player.role(HERO)));
        assertTrue("quest 2 done on its tile", Player.await(2000, () -> questStatus(2) == 4));
        assertFalse("place marker gone", placeMarked());
    }

    /** Job 7: the free chest opens once and hands out its contents; the locked one offers the charge and, unpaid, stays shut. */
    @Test
    public void d_chests() {
        // From 6,6, LEFT reaches 5,6. UP is blocked by the chest, so the hero stays there facing
        // it.
        walk(Canvas.LEFT, Canvas.UP);
        assertEquals("5,6", tile(Player.role(HERO)));
        assertEquals("context button: chest", 0, ((Number) Player.get("GameMain", "menuState")).intValue());
        press(Canvas.FIRE);
        assertEquals(Boolean.TRUE, Player.field(Player.role(-1), "flipped"));
        // One herb from quest 1's reward plus two from the chest.
        assertEquals(3, Player.count(HERB));
        assertEquals(1, Player.count(ORE));
        assertEquals(1, Player.count(SOUL));
        assertTrue(fireUntil(3, () -> Player.sceneState() == 2));
        press(Canvas.FIRE);
        assertTrue(Player.topText(), Player.topText().contains("打开着的宝箱"));
        assertEquals("opens once", 3, Player.count(HERB));
        assertTrue(fireUntil(3, () -> Player.sceneState() == 2));
        // RIGHT reaches 6,6 and two UPs reach 6,4. The third UP is blocked by the locked chest and
        // only turns the hero.
        walk(Canvas.RIGHT, Canvas.UP, Canvas.UP, Canvas.UP);
        assertEquals("6,4", tile(Player.role(HERO)));
        press(Canvas.FIRE);
        assertTrue(Player.topText(), Player.topText().contains("偷天盗圣"));
        Player.press(Player.RSK);                             // not now
        assertTrue(Player.await(2000, () -> Player.sceneState() == 2));
        assertEquals(Boolean.FALSE, Player.field(Player.role(-2), "flipped"));
        assertEquals(1, Player.count(ORE));
    }
}
