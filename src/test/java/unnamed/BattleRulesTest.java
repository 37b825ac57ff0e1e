package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 19, 21, 22: the rules of battle 1 as the running game holds it (hero 1 and companion 3
 * against bandits 512 and 513 from the shipped data), applied through the game's own calls.
 * The game's classes live in the MIDlet class loader: reached by reflection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the win/lose checks end the battle: last
public class BattleRulesTest {

    static Object hero, mate, bandit, bandit2, scene;

    @BeforeClass
    public static void enterBattle() {
        Player.start();
        assertTrue("title menu", Player.waitState(15000, 2));
        assertTrue("music prompt", pressUntil(Player.canvas.getKeyCode(Canvas.FIRE), 13));
        Player.press(Player.RSK);
        assertTrue("opening cutscene", Player.waitState(15000, 6));
        assertTrue("world map", pressUntil(Player.RSK, 3));
        // the battle entered as a map scene's or world map's script does ([4,battleId,stage] / [3,battleId,stage])
        call("GameMain", "enterStage", (short) 1, (short) 0);
        assertTrue("battle", Player.waitState(15000, 5));
        scene = Player.field(Player.get("GameMain", "instance"), "worldMap");
        hero = role(1);
        mate = role(3);
        bandit = role(512);
        bandit2 = role(513);
        assertNotNull(hero);
        assertNotNull(bandit);
    }

    /** Presses a key until the game reaches the state (a key pressed while a screen fades in is not seen). */
    static boolean pressUntil(int key, int state) {
        for (int i = 0; i < 10 && Player.state() != state; i++) {
            Player.press(key);
            Player.waitState(2000, state);
        }
        return Player.state() == state;
    }

    static Object role(int id) {
        return call("GameMain", "findCharacter", (short) id);
    }

    static Object call(String type, String name, Object... args) {
        for (Method m : Player.type(type).getDeclaredMethods())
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

    static Object callOn(Object of, String name) {
        try {
            Method m = of.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(of);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Object of, String name, Object value) {
        try {
            for (Class c = of.getClass(); c != null; c = c.getSuperclass())
                for (Field f : c.getDeclaredFields())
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

    static int num(Object of, String name) {
        return ((Number) Player.field(of, name)).intValue();
    }

    static short[] shorts(Object of, String name) {
        return (short[]) Player.field(of, name);
    }

    static void at(Object role, int x, int y) {
        set(role, "tileX", x);
        set(role, "tileY", y);
    }

    /** Moves a unit on the board as the game keeps it: tile, and its key in GameMain.charactersByPos. */
    static void moveOnBoard(Object role, int x, int y) {
        Hashtable byPos = (Hashtable) Player.get("GameMain", "charactersByPos");
        byPos.remove(callOn(role, "getId"));
        call("Role", "setTile", role, Player.get("GameMain", "currentMap"), x, y);
        byPos.put(callOn(role, "getId"), role);
    }

    @Test
    public void aiPicksTheTargetItCanReach() {
        // bandit 512 moves 3 tiles and hits at 1: the hero 3 tiles off is in reach, the companion 7 off is not
        moveOnBoard(bandit, 5, 6);
        moveOnBoard(hero, 5, 3);
        moveOnBoard(mate, 1, 3);
        moveOnBoard(bandit2, 0, 7);
        short ai = (short) num(bandit, "rewardGold");
        for (int i = 0; i < 10; i++) { // the AI draws its sorting order at random: every draw must agree
            set(bandit, "reachTiles", null);
            assertSame(hero, call("AiController", "chooseAction", bandit, ai));
            int[] reach = (int[]) Player.field(bandit, "reachTiles");
            int at = ((Number) Player.get("AiController", "pathIndex")).intValue();
            assertEquals("it stops next to the hero", 1, Math.abs(reach[at] - 5) + Math.abs(reach[at + 1] - 3));
        }
        set(hero, "dead", true); // a fallen hero is no target, and the companion stays out of reach
        set(bandit, "reachTiles", null);
        assertNull(call("AiController", "chooseAction", bandit, ai));
        set(hero, "dead", false);
    }

    @Test
    public void hitLowersHpAndTheDefenderCountersInRange() {
        at(hero, 2, 2);
        at(bandit, 2, 3);
        shorts(hero, "finalStats")[6] = 1; // the random spread randomInt(1) is 0
        ((int[]) Player.field(hero, "bonuses"))[10] = 1; // a sure hit
        set(hero, "critical", false);
        int damage = shorts(hero, "finalStats")[0] - shorts(bandit, "finalStats")[1];
        assertTrue("above the minimum damage", damage > 8);
        set(bandit, "hp", (short) 40);
        set(bandit, "charges", (short) 1);

        call("Role", "addTarget", hero, bandit);
        assertEquals(40 - damage, num(bandit, "hp"));
        assertEquals(-damage, num(bandit, "hpDelta"));
        assertEquals("alive and in range: counters", true, Player.field(bandit, "skipTurn"));

        // the counter, as BattleScene runs it
        int heroHp = num(hero, "hp");
        set(bandit, "actionId", (short) 0);
        ((int[]) Player.field(bandit, "bonuses"))[10] = 1;
        call("Role", "addTarget", bandit, hero);
        assertTrue(num(hero, "hp") < heroHp);

        call("Role", "addTarget", hero, bandit);
        assertEquals("its one counter is spent", false, Player.field(bandit, "skipTurn"));

        set(bandit, "charges", (short) 1);
        at(bandit, 2, 5);
        set(bandit, "hp", (short) 40);
        call("Role", "addTarget", hero, bandit);
        assertEquals(40 - damage, num(bandit, "hp"));
        assertEquals("out of its range: no counter", false, Player.field(bandit, "skipTurn"));
        set(hero, "hp", Player.field(hero, "maxHp"));
    }

    @Test
    public void experiencePastAHundredRaisesTheLevel() {
        byte[] gains = ((byte[][]) Player.get("Role", "LEVEL_STATS"))[0]; // hero, id 1
        int level = num(hero, "level"), exp = num(hero, "exp"), maxHp = num(hero, "maxHp");
        int attack = shorts(hero, "baseStats")[0];
        // what the hero earned this action, as BattleScene sums it: 80 + half of 60
        Vector earned = (Vector) Player.field(hero, "damageList");
        earned.addElement(Short.valueOf((short) 80));
        earned.addElement(Short.valueOf((short) 60));
        call("Role", "recalcStats", hero);
        assertEquals(110, num(hero, "totalDamage"));
        assertEquals(level + 1, num(hero, "level"));
        assertEquals(exp + 10, num(hero, "exp"));
        assertEquals(maxHp + gains[0], num(hero, "maxHp"));
        assertEquals(num(hero, "maxHp"), num(hero, "hp"));
        assertEquals(attack + gains[2], shorts(hero, "baseStats")[0]);
        assertEquals("the level-up event fires", true, call("Role", "checkLevelUp", hero));
        assertEquals("once", false, call("Role", "checkLevelUp", hero));

        call("Role", "addExp", hero, (short) (99 - num(hero, "exp")));
        assertEquals("99 is not enough", level + 1, num(hero, "level"));
        assertEquals(false, call("Role", "checkLevelUp", hero));
    }

    @Test
    public void winWhenEveryEnemyIsDownLoseWhenThePartyIs() {
        set(bandit, "dead", true);
        assertEquals("one bandit left", false, callOn(scene, "checkBattleEnd"));
        set(bandit2, "dead", true);
        assertEquals("won", true, callOn(scene, "checkBattleEnd"));
        assertTrue("not the defeat", num(scene, "state") != 18);

        set(bandit, "dead", false);
        set(bandit2, "dead", false);
        set(hero, "dead", true);
        assertEquals("the companion still stands", false, callOn(scene, "checkBattleEnd"));
        set(mate, "dead", true);
        assertEquals("lost", true, callOn(scene, "checkBattleEnd"));
        assertEquals("defeat", 18, num(scene, "state"));
    }
}
