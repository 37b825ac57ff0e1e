package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 13 and 14: a game saved from the system menu in a map scene and loaded back from it. */
public class SaveRulesTest {

    static boolean pressUntil(int key, int state) {
        for (int i = 0; i < 10 && Player.state() != state; i++) {
            Player.press(key);
            Player.waitState(2000, state);
        }
        return Player.state() == state;
    }

    static int fire() { return Player.canvas.getKeyCode(Canvas.FIRE); }

    @BeforeClass
    public static void enterVillage() {
        Player.start();
        assertTrue("title menu", Player.waitState(15000, 2));
        assertTrue("music prompt", pressUntil(fire(), 13));
        Player.press(Player.RSK);
        assertTrue("opening cutscene", Player.waitState(15000, 6));
        assertTrue("world map", pressUntil(Player.RSK, 3));
        for (int i = 0; i < 100 && ((Number) Player.get("LevelMap", "state")).intValue() != 2; i++)
            Player.sleep(50);
        Player.press(fire());
        Player.sleep(300);
        Player.press(fire());
        assertTrue("village", Player.waitState(15000, 4));
        Player.sleep(1000);
    }

    static Object hero() {
        return Player.field(Player.field(Player.get("GameMain", "instance"), "battleScene"), "hero");
    }

    static int num(Object of, String name) {
        return ((Number) Player.field(of, name)).intValue();
    }

    static Object call(String type, String name, Object... args) {
        for (java.lang.reflect.Method m : Player.type(type).getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    return m.invoke(null, args);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        throw new IllegalStateException(name);
    }

    static void set(Object of, String name, Object value) {
        try {
            for (Class c = of == null ? Player.type("GameMain") : of.getClass(); c != null; c = c.getSuperclass())
                for (java.lang.reflect.Field f : c.getDeclaredFields())
                    if (f.getName().equals(name)) {
                        f.setAccessible(true);
                        f.set(of, value);
                        return;
                    }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException(name);
    }

    static java.util.Vector windows() {
        return (java.util.Vector) Player.field(Player.get("GameMain", "dialogs"), "queue");
    }

    static int topAction() {
        java.util.Vector q = windows();
        return q.isEmpty() ? -1 : num(q.lastElement(), "action");
    }

    static java.util.List<Integer> party() {
        java.util.List<Integer> ids = new java.util.ArrayList<Integer>();
        for (Object r : (java.util.Vector) Player.get("GameMain", "partyRoster"))
            ids.add(num(r, "id"));
        return ids;
    }

    static int questStatus(int id) {
        return num(call("QuestManager", "getQuest", (short) id), "status");
    }

    static void closeMenus() {
        for (int i = 0; i < 6 && !windows().isEmpty(); i++)
            Player.press(Player.RSK);
        assertTrue("menus closed", windows().isEmpty());
    }

    @Test
    public void aSavedGameComesBack() {
        Object hero = hero();
        int x = num(hero, "tileX"), y = num(hero, "tileY");
        java.util.List<Integer> party = party();
        assertTrue(party.contains(1) && party.contains(3));
        assertEquals("quest 1 active from the new game", 2, questStatus(1));

        Player.press(Player.LSK);                 // system menu
        Player.press(fire());                     // save (17)
        assertEquals(38, topAction());
        Player.press(fire());                     // slot 1
        if (topAction() == 31)                    // a save left in slot 1 by an earlier run: overwrite
            Player.press(fire());
        assertNotNull("slot 1 holds a save", ((String[][]) Player.get("GameMain", "saveSummaries"))[0][1]);
        closeMenus();

        set(null, "gold", 123);
        call("QuestManager", "completeQuest", (short) 1);
        ((java.util.Vector) Player.get("GameMain", "partyRoster")).removeElement(call("GameMain", "findCharacter", (short) 3));
        set(hero, "tileX", x + 1);

        Player.press(Player.LSK);
        Player.pressAction(Canvas.DOWN);          // load (18)
        Player.press(fire());
        assertEquals(37, topAction());
        Player.pressAction(Canvas.DOWN);
        Player.press(fire());                     // slot 2 is empty: only a message
        assertEquals(-1, topAction());
        assertEquals("the message over the system menu and the slots", 3, windows().size());
        Player.sleep(500);
        assertEquals(4, Player.state());
        assertEquals(123, ((Number) Player.get("GameMain", "gold")).intValue());
        closeMenus();

        Player.press(Player.LSK);
        Player.pressAction(Canvas.DOWN);
        Player.press(fire());
        Player.press(fire());                     // slot 1
        assertEquals("asks first", 1, topAction());
        Player.press(fire());                     // yes
        assertTrue("loading", Player.waitState(5000, 10));
        assertTrue("back in the village", Player.waitState(15000, 4));
        assertEquals(500, ((Number) Player.get("GameMain", "gold")).intValue());
        assertEquals(2, questStatus(1));
        assertEquals(party, party());
        assertEquals(x, num(hero(), "tileX"));
        assertEquals(y, num(hero(), "tileY"));
    }
}
