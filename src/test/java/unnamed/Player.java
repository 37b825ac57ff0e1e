package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the real MIDlet in MicroEmulator's headless mode, loaded by
 * MicroEmulator's own MIDlet class loader, and plays it by key presses as a player does.
 * The game's classes live in that loader, so their state is read by reflection.
 */
public final class Player {
    public static final int LSK = -6, RSK = -7;
    static MIDlet midlet;
    static Canvas canvas;

    /** Starts the game once per test JVM (Surefire gives each test class its own). */
    public static void start() {
        // Later calls in the same JVM do nothing, so every test shares one MIDlet.
        if (midlet != null)
            return;
        // A 320 × 240 resizable device, with properties from the JAD.
        Headless.main(new String[] { "--propertiesjad", "unnamed.jad", "--resizableDevice", "320", "240", "code.main.MainMidlet" });
        midlet = MIDletBridge.getCurrentMIDlet();
        // Waits up to 100 × 50 ms = 5 s for a Canvas. If another Displayable is still current, the
        // cast throws.
        for (int i = 0; i < 100 && !(Display.getDisplay(midlet).getCurrent() instanceof Canvas); i++)
            sleep(50);
        canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
    }

    /** The device alone, without the MIDlet, for the rule tests. */
    public static void device() {
        if (org.microemu.device.DeviceFactory.getDevice() == null)
            Headless.main(new String[] { "--resizableDevice", "320", "240" });
    }

    static Class type(String name) {
        try {
            // Classes are loaded through the MIDlet's loader. The same name loaded by the test's
            // loader would be a different class with its own statics. This needs start() first,
            // since midlet must be set.
            return Class.forName("unnamed." + name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A static field of a game class, e.g. get("GameMain", "gameState"). */
    public static Object get(String type, String field) {
        try {
            Field f = type(type).getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A field of a game object. */
    public static Object field(Object of, String field) {
        try {
            // The search walks the superclasses, because getDeclaredFields sees one class only. On
            // shadowed names the subclass's field wins.
            for (Class c = of.getClass(); c != null; c = c.getSuperclass())
                for (Field f : c.getDeclaredFields())
                    if (f.getName().equals(field)) {
                        f.setAccessible(true);
                        return f.get(of);
                    }
            throw new NoSuchFieldException(field);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static int state() {
        return ((Number) get("GameMain", "gameState")).intValue();
    }

    /** Presses and releases a key: a key code, or a game action code when action is true. */
    public static void press(int keyCode) {
        // Each press takes 400 ms in all, so the game sees the press and the release as separate
        // events.
        key("keyPressed", keyCode);
        sleep(150);
        key("keyReleased", keyCode);
        sleep(250);
    }

    public static void pressAction(int gameAction) {
        press(canvas.getKeyCode(gameAction));
    }

    static void key(String method, int keyCode) {
        try {
            // keyPressed is protected in Canvas, so it is reached by reflection on Canvas. The
            // game's override still runs by dynamic dispatch.
            Method m = Canvas.class.getDeclaredMethod(method, int.class);
            m.setAccessible(true);
            m.invoke(canvas, keyCode);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits up to ms for the game state to become one of the given values. */
    public static boolean waitState(int ms, int... states) {
        // Returns false after ms rather than failing, so callers choose the message.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; sleep(50))
            for (int s : states)
                if (state() == s)
                    return true;
        return false;
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- reflection helpers shared by the tests

    /** An int field of a game object. */
    public static int num(Object of, String name) {
        return ((Number) field(of, name)).intValue();
    }

    /** A number as an int. */
    public static int num(Object o) {
        return ((Number) o).intValue();
    }

    /** Calls a static method of a game class, found by name and argument count. */
    public static Object call(String type, String name, Object... args) {
        // getDeclaredMethods has no set order, so among overloads with the same argument count,
        // any one may be called.
        for (Method m : type(type).getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        throw new IllegalStateException(name);
    }

    /** Calls a public method of an object, or a public static one of a game class when on is null. */
    public static Object callPublic(Object on, String type, String name, Object... args) {
        try {
            Class c = on != null ? on.getClass() : type(type);
            // getMethods sees inherited public methods only, not non-public ones.
            for (Method m : c.getMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
                    return m.invoke(on, args);
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a field of a game object, or a static field of GameMain when of is null. */
    public static void set(Object of, String name, Object value) {
        try {
            for (Class c = of == null ? type("GameMain") : of.getClass(); c != null; c = c.getSuperclass())
                for (Field f : c.getDeclaredFields())
                    if (f.getName().equals(name)) {
                        f.setAccessible(true);
                        f.set(of, value);
                        return;
                    }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // This is reached only when no class in the chain has the field.
        throw new IllegalStateException(name);
    }

    /** Sets a static int field of a game class. */
    public static void setStatic(String type, String field, int value) {
        try {
            Field f = type(type).getDeclaredField(field);
            f.setAccessible(true);
            f.setInt(null, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets the party's gold. */
    public static void setGold(int gold) {
        setStatic("GameMain", "gold", gold);
    }

    /** A character by id, from GameMain.charactersById. */
    public static Object role(int id) {
        // The keys are Short, so the id is boxed as a Short. An Integer key would never match.
        return ((Hashtable) get("GameMain", "charactersById")).get(Short.valueOf((short) id));
    }

    /** Test setup: stands a unit on a battle tile, as the board keeps it (its tile and its key in charactersByPos). */
    public static void standOn(Object role, int x, int y) {
        Hashtable byPos = (Hashtable) get("GameMain", "charactersByPos");
        // The entry is removed before setTile and put back after it, under the id getId gives, so
        // the table matches the new tile.
        byPos.remove(callPublic(role, null, "getId"));
        call("Role", "setTile", role, get("GameMain", "currentMap"), x, y);
        byPos.put(callPublic(role, null, "getId"), role);
    }

    /** How many of an item the party holds. */
    public static int count(int item) {
        int n = 0;
        // allEntries is summed as plain counts, unlike MenuTest.held, which reads splitEntries.
        for (Object e : (Vector) get("ItemEffectManager", "allEntries"))
            if (((int[]) e)[0] == item)
                n += ((int[]) e)[1];
        return n;
    }

    /** The gold the party holds. */
    public static int gold() {
        return ((Number) get("GameMain", "gold")).intValue();
    }

    // ---------------------------------------------------------------- play helpers shared by the tests

    /** The key code of FIRE. */
    public static int fireKey() {
        return canvas.getKeyCode(Canvas.FIRE);
    }

    /** Presses a key until the game reaches the state (a key pressed while a screen fades in is not seen). */
    public static boolean pressUntil(int key, int state) {
        // At most 10 presses, each followed by up to 2 s of waiting.
        for (int i = 0; i < 10 && state() != state; i++) {
            press(key);
            waitState(2000, state);
        }
        return state() == state;
    }

    /** Waits up to ms for the condition; whether it holds at the end. */
    public static boolean await(int ms, java.util.function.BooleanSupplier until) {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; sleep(50))
            if (until.getAsBoolean())
                return true;
        // One last check after the deadline counts a condition that was met during the final
        // sleep.
        return until.getAsBoolean();
    }

    /** The map scene (GameMain.mapScene). */
    public static Object mapScene() {
        return field(get("GameMain", "instance"), "mapScene");
    }

    /** The hero of the map scene. */
    public static Object hero() {
        return field(mapScene(), "hero");
    }

    /** The open dialog windows, bottom to top. */
    public static Vector queue() {
        return (Vector) field(get("GameMain", "dialogs"), "queue");
    }

    /** Appends the texts of a dialog item: labels, group children, window title and items. */
    public static void texts(Object item, StringBuffer out) {
        if (item == null)
            return;
        String cls = item.getClass().getSimpleName();
        if (cls.equals("LabelItem")) {
            out.append(field(item, "text")).append('|');
            return;
        }
        if (cls.equals("GroupItem")) {
            for (Object c : (Object[]) field(item, "children"))
                texts(c, out);
            return;
        }
        if (cls.equals("Window"))
            texts(field(item, "title"), out);
        if (cls.equals("Window") || cls.equals("ItemContainer"))
            for (Object c : (Object[]) field(item, "items"))
                texts(c, out);
    }

    /** The line the open text box shows (StageManager), or null. */
    public static String spokenLine() {
        Object current = get("StageManager", "current");
        return current == null ? null : ((String[]) field(current, "names"))[num(field(current, "counter"))];
    }

    /** What the dialog on top shows ("" when none is open). */
    public static String topText() {
        Vector q = queue();
        StringBuffer b = new StringBuffer();
        if (!q.isEmpty())
            texts(q.lastElement(), b);
        return b.toString();
    }

    /** What the dialog on top shows, once it has opened and shows that text. */
    public static String top(String expected) {
        return top(expected, 3000);
    }

    /** What the dialog on top shows, once it has opened (within ms) and shows that text. */
    public static String top(String expected, int ms) {
        String shown = null;
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; sleep(50)) {
            Vector q = queue();
            if (q.isEmpty())
                continue;
            shown = topText();
            // Matching text is not enough: the dialog must also have finished opening (animState
            // 2) before keys are pressed on it.
            if (shown.indexOf(expected) != -1 && num(q.lastElement(), "animState") == 2)
                return shown;
        }
        fail("expected a dialog showing " + expected + ", shown: " + shown);
        return null;
    }

    // ---------------------------------------------------------------- helpers of ChargeTest and OptionsTest

    /** Waits up to ms for the condition, failing with what when it does not hold. */
    public static void until(String what, int ms, java.util.concurrent.Callable<Boolean> cond) {
        try {
            // AssertionError is rethrown as it is, so the timeout message reaches JUnit unwrapped.
            for (long end = System.currentTimeMillis() + ms; !cond.call(); Player.sleep(50))
                assertTrue(what, System.currentTimeMillis() < end);
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every string a game object shows: its own text fields and those of the items it holds. */
    public static String text(Object root) {
        StringBuffer out = new StringBuffer();
        collect(root, out, new IdentityHashMap(), 0);
        return out.toString();
    }

    /** Appends the strings of a game object and what it holds, to a depth of 6. */
    public static void collect(Object o, StringBuffer out, IdentityHashMap seen, int depth) {
        // seen stops cycles through shared objects, and the depth limit of 6 bounds deep chains.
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
        // Only game objects are entered; other library objects add nothing.
        if (!o.getClass().getName().startsWith("unnamed."))
            return;
        for (Class c = o.getClass(); c != null && c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) {
                String t = f.getType().getSimpleName();
                // Static fields and fields typed as managers, pages, tables and characters are
                // skipped, so one dialog's text does not pull in everything they reach.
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

    /** The game's DialogManager. */
    public static Object dialogs() {
        return Player.get("GameMain", "dialogs");
    }

    /** The text of the open dialogs, bottom to top. */
    public static String dialogText() {
        return text(Player.field(dialogs(), "queue"));
    }

    /** The script-UI page stack. */
    public static Vector pages() {
        return (Vector) Player.field(Player.get("ScriptUiManager", "instance"), "screenStack");
    }

    /** The text of the top script-UI page, or "" when none is shown. */
    public static String pageText() {
        Vector stack = pages();
        return stack.isEmpty() ? "" : text(Player.field(stack.lastElement(), "items"));
    }

    /** The map scene hero's tile (x, y). */
    public static int[] heroTile() {
        Object hero = Player.field(mapScene(), "hero");
        return new int[] { num(Player.field(hero, "tileX")), num(Player.field(hero, "tileY")) };
    }

    /** The map scene's state. */
    public static int sceneState() {
        return num(Player.field(mapScene(), "state"));
    }

    /** One step on the village map: a short press (the hero plans one tile per press), then waits until he stands still. */
    public static void step(int action) {
        int[] from = heroTile();
        Player.key("keyPressed", Player.canvas.getKeyCode(action));
        Player.sleep(120);
        Player.key("keyReleased", Player.canvas.getKeyCode(action));
        int[] last = from;
        // Stops after four polls on the same tile once the hero has left the start, or after 60
        // polls (6 s), or when the village is left.
        for (int stable = 0, i = 0; stable < 4 && i < 60; i++) {
            Player.sleep(100);
            if (Player.state() != 4 || mapScene() == null)
                return;
            int[] now = heroTile();
            // stable counts only away from the starting tile, so a blocked step never settles and
            // ends at the 60-poll limit.
            stable = java.util.Arrays.equals(now, last) && !java.util.Arrays.equals(now, from) ? stable + 1 : 0;
            last = now;
        }
    }

    /** Walks the hero to a tile of the village, first along y, then along x. */
    public static void walkTo(int x, int y) {
        // At most 16 steps on each axis; the assertion catches a hero who is blocked.
        for (int i = 0; i < 16 && heroTile()[1] != y; i++)
            step(heroTile()[1] < y ? Canvas.DOWN : Canvas.UP);
        for (int i = 0; i < 16 && heroTile()[0] != x; i++)
            step(heroTile()[0] < x ? Canvas.RIGHT : Canvas.LEFT);
        assertArrayEquals(new int[] { x, y }, heroTile());
    }

    /** From the title (the game started first if it isn't): new game with music off, the opening skipped while it loads (job 3), the world map. */
    public static void newGameToWorldMap() {
        start();
        assertTrue("title menu", waitState(15000, 2));
        sleep(500);                                           // "continue" is preselected when a save exists
        // LEFT is pressed until menuIndex is 0, the new-game entry.
        while (num(get("GameMain", "menuIndex")) != 0)
            pressAction(Canvas.LEFT);
        pressAction(Canvas.FIRE);
        // State 13, the music prompt, comes only on a first game, and RSK answers it with music
        // off.
        assertTrue("music prompt (first game only) or loading", waitState(3000, 13, 10, 6));
        if (state() == 13)
            press(RSK);
        assertEquals("the opening cutscene loads", 10, state());
        // the prompt's handler clears the keys as it returns: the skip waits until the load has begun
        until("loading", 5000, () -> num(field(get("GameMain", "instance"), "loadPhase")) == 1);
        press(RSK);
        assertTrue("world map", waitState(15000, 3));
        until("nodes shown", 8000, () -> num(get("LevelMap", "state")) == 2);
    }

    /** A new game to the world map, then node 1 into the village. */
    public static void newGameToVillage() {
        newGameToWorldMap();
        // FIRE is repeated until the node list shows, since earlier presses may not be seen.
        until("node list", 8000, () -> {
            pressAction(Canvas.FIRE);
            return dialogText().contains("进入村庄");
        });
        pressAction(Canvas.FIRE);
        assertTrue("village", waitState(15000, 4));
        until("village idle", 8000, () -> mapScene() != null && num(field(mapScene(), "state")) == 2);
    }

    /** The battle scene (GameMain.battleScene). */
    public static Object battle() {
        return Player.field(Player.get("GameMain", "instance"), "battleScene");
    }

    /** From the village, out by the exit tile (0,4), world map node 2 into battle 1. */
    public static void villageToBattle() {
        // One DOWN and three LEFTs walk onto the exit tile.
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

    /** The battle scene's state, -1 when there is no battle. */
    public static int battleState() {
        Object battle = battle();
        return battle == null ? -1 : num(field(battle, "state"));
    }

    /** Past the battle intro to the player's first turn. */
    public static void battleToPlayerTurn() {
        until("battle loaded", 8000, () -> battle() != null);
        until("intro closed", 15000, () -> {
            Player.pressAction(Canvas.FIRE);
            return battleState() != 0;
        });
        // The player's turn means battle state 2 with no dialog open.
        until("player turn", 15000, () -> battleState() == 2 && ((Vector) Player.field(dialogs(), "queue")).isEmpty());
    }

    /** In battle, the system menu's 返回标题, confirmed: the title. */
    public static void battleToTitle() {
        press(LSK);
        up(2);                                                // 返回标题 (the menu wraps)
        fire();
        until("asks first", 3000, () -> dialogText().contains("返回主界面"));
        fire();
        assertTrue("title", waitState(5000, 2));
        sleep(300);
    }

    /** Presses FIRE. */
    public static void fire() {
        Player.pressAction(Canvas.FIRE);
    }

    /** Presses DOWN n times. */
    public static void down(int n) {
        for (int i = 0; i < n; i++)
            Player.pressAction(Canvas.DOWN);
    }

    /** Presses UP n times. */
    public static void up(int n) {
        for (int i = 0; i < n; i++)
            Player.pressAction(Canvas.UP);
    }

    /** How many script-UI pages are open. */
    public static int pageCount() {
        return pages().size();
    }
}
