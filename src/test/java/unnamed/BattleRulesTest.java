package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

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

    /**
     * Shared by every test and never reset; each test places the units it needs, and the
     * end-of-battle test runs last.
     */
    static Object hero, mate, bandit, bandit2, scene;

    @BeforeClass
    public static void enterBattle() {
        // entered as a player does, so the world map's script calls enterStage on the game's own thread
        Player.newGameToVillage();
        Player.villageToBattle();
        // The start script runs on the game's thread, so this waits up to 15 s for bandit 512 to
        // appear.
        Player.until("the start script placed the units", 15000, () -> role(512) != null);
        scene = Player.field(Player.get("GameMain", "instance"), "battleScene");
        hero = role(1);
        mate = role(3);
        bandit = role(512);
        bandit2 = role(513);
        assertNotNull(hero);
        assertNotNull(bandit);
    }

    static Object role(int id) {
        // The id is passed as a short to match findCharacter's parameter; null means the unit is
        // not on the board.
        return Player.call("GameMain", "findCharacter", (short) id);
    }

    static Object callOn(Object of, String name) {
        try {
            // getDeclaredMethod sees only methods declared on the object's own class, not
            // inherited ones.
            Method m = of.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(of);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static short[] shorts(Object of, String name) {
        return (short[]) Player.field(of, name);
    }

    static void at(Object role, int x, int y) {
        // Unlike moveOnBoard, this leaves charactersByPos as it was; the tests that use it only
        // need the tile for damage and range.
        Player.set(role, "tileX", x);
        Player.set(role, "tileY", y);
    }

    /** Moves a unit on the board as the game keeps it: tile, and its key in GameMain.charactersByPos. */
    static void moveOnBoard(Object role, int x, int y) {
        Hashtable byPos = (Hashtable) Player.get("GameMain", "charactersByPos");
        // The key is read once before the move and once after, so the map stays right even if
        // getId changes with the tile.
        byPos.remove(callOn(role, "getId"));
        Player.call("Role", "setTile", role, Player.get("GameMain", "currentMap"), x, y);
        byPos.put(callOn(role, "getId"), role);
    }

    @Test
    public void aiPicksTheTargetItCanReach() {
        // bandit 512 moves 3 tiles and hits at 1: the hero 3 tiles off is in reach, the companion 7 off is not
        moveOnBoard(bandit, 5, 6);
        moveOnBoard(hero, 5, 3);
        moveOnBoard(mate, 1, 3);
        moveOnBoard(bandit2, 0, 7);
        short ai = (short) Player.num(bandit, "aiId");
        for (int i = 0; i < 10; i++) { // the AI draws its sorting order at random: every draw must agree
            // Cleared so each call works out the reach again instead of reusing the last draw.
            Player.set(bandit, "reachTiles", null);
            assertSame(hero, Player.call("AiController", "chooseAction", bandit, ai));
            int[] reach = (int[]) Player.field(bandit, "reachTiles");
            int at = ((Number) Player.get("AiController", "pathIndex")).intValue();
            // reach holds x,y pairs and pathIndex points at an x; a distance of 1 is the tile next
            // to the hero.
            assertEquals("it stops next to the hero", 1, Math.abs(reach[at] - 5) + Math.abs(reach[at + 1] - 3));
        }
        Player.set(hero, "dead", true); // a fallen hero is no target, and the companion stays out of reach
        Player.set(bandit, "reachTiles", null);
        assertNull(Player.call("AiController", "chooseAction", bandit, ai));
        // Restored so the later tests still see a live hero.
        Player.set(hero, "dead", false);
    }

    /** An AI strategy put in AiController's cache: reach 10, its instruction list and its plan three. */
    static void strategy(int id, short[] frames, short[] widths) throws Exception {
        // Put into the cache under a Short key, so chooseAction finds this strategy by id.
        Object ai = Player.type("AnimData").newInstance();
        Player.set(ai, "type", (byte) 10);
        Player.set(ai, "frames", frames);
        Player.set(ai, "widths", widths);
        ((Hashtable) Player.get("AiController", "cache")).put(Short.valueOf((short) id), ai);
    }

    /**
     * The time limit ends the test if the instruction list is never left.
     */
    @Test(timeout = 30000)
    public void aiReadsEachInstructionOfItsList() throws Exception {
        moveOnBoard(bandit, 5, 6);
        moveOnBoard(hero, 5, 3);
        // move towards bandit 513 at 0 % (opcode, chance, count, one id), then the shipped rule "hit whoever has HP" on the hero
        strategy(90, new short[] { 17, 0, 1, 513, 18, 1, 1, 100, 2, 1, 0, 0 }, null);
        Player.set(bandit, "reachTiles", null);
        assertSame(hero, Player.call("AiController", "chooseAction", bandit, (short) 90));
        // an instruction it does not know ends the list, and plan three still runs
        strategy(91, new short[] { 9 }, new short[] { 100, 2, 1, 0, 0 });
        Player.set(bandit, "reachTiles", null);
        assertSame(hero, Player.call("AiController", "chooseAction", bandit, (short) 91));
    }

    @Test
    public void aiActingWhereNoTargetStandsHitsNobody() {
        moveOnBoard(bandit, 5, 6);
        moveOnBoard(hero, 5, 3);
        Player.call("AiController", "reset");
        byte[] shape = (byte[]) Player.field(bandit, "attackFlags");
        // The attack tiles are built around (5,6), but the AI is told to act from (5,7), where
        // nothing stands in reach.
        Player.set(bandit, "attackTiles", Player.call("Role", "tilesInRange", bandit, shape[0], shape[1], shape[2], 5, 6));
        int heroHp = Player.num(hero, "hp");
        Player.call("Role", "runAi", bandit, scene, 5, 7);
        assertTrue(((Vector) Player.field(scene, "attackTargets")).isEmpty());
        assertEquals(heroHp, Player.num(hero, "hp"));
    }

    @Test
    public void hitLowersHpAndTheDefenderCountersInRange() {
        at(hero, 2, 2);
        at(bandit, 2, 3);
        shorts(hero, "finalStats")[6] = 1; // the random spread randomInt(1) is 0
        ((int[]) Player.field(hero, "bonuses"))[10] = 1; // a sure hit
        Player.set(hero, "critical", false);
        int damage = shorts(hero, "finalStats")[0] - shorts(bandit, "finalStats")[1];
        // Above 8, the asserts below are not met just by a damage floor; with 18 attack and 6
        // defence, hp goes from 40 to 28.
        assertTrue("above the minimum damage", damage > 8);
        Player.set(bandit, "hp", (short) 40);
        // One counter allowed, so the third addTarget below shows it is spent.
        Player.set(bandit, "countersLeft", (short) 1);

        Player.call("Role", "addTarget", hero, bandit);
        assertEquals(40 - damage, Player.num(bandit, "hp"));
        assertEquals(-damage, Player.num(bandit, "hpDelta"));
        assertEquals("alive and in range: counters", true, Player.field(bandit, "willCounter"));

        // the counter, as BattleScene runs it
        int heroHp = Player.num(hero, "hp");
        Player.set(bandit, "actionId", (short) 0);
        ((int[]) Player.field(bandit, "bonuses"))[10] = 1;
        Player.call("Role", "addTarget", bandit, hero);
        assertTrue(Player.num(hero, "hp") < heroHp);

        Player.call("Role", "addTarget", hero, bandit);
        assertEquals("its one counter is spent", false, Player.field(bandit, "willCounter"));

        Player.set(bandit, "countersLeft", (short) 1);
        // Three tiles below the hero at (2,2), outside the bandit's counter range.
        at(bandit, 2, 5);
        Player.set(bandit, "hp", (short) 40);
        Player.call("Role", "addTarget", hero, bandit);
        assertEquals(40 - damage, Player.num(bandit, "hp"));
        assertEquals("out of its range: no counter", false, Player.field(bandit, "willCounter"));
        // Restored for the tests that follow.
        Player.set(hero, "hp", Player.field(hero, "maxHp"));
    }

    @Test
    public void experiencePastAHundredRaisesTheLevel() {
        // gains[0] is added to maxHp and gains[2] to attack on a level-up.
        byte[] gains = ((byte[][]) Player.get("Role", "LEVEL_STATS"))[0]; // hero, id 1
        int level = Player.num(hero, "level"), exp = Player.num(hero, "exp"), maxHp = Player.num(hero, "maxHp");
        int attack = shorts(hero, "baseStats")[0];
        // what the hero earned this action, as BattleScene sums it: 80 + half of 60
        Vector earned = (Vector) Player.field(hero, "expGains");
        earned.addElement(Short.valueOf((short) 80));
        earned.addElement(Short.valueOf((short) 60));
        Player.call("Role", "awardExp", hero);
        // 80 + 60 / 2 = 110; past 100 this gives one level and leaves exp + 10.
        assertEquals(110, Player.num(hero, "expGained"));
        assertEquals(level + 1, Player.num(hero, "level"));
        assertEquals(exp + 10, Player.num(hero, "exp"));
        assertEquals(maxHp + gains[0], Player.num(hero, "maxHp"));
        assertEquals(Player.num(hero, "maxHp"), Player.num(hero, "hp"));
        assertEquals(attack + gains[2], shorts(hero, "baseStats")[0]);
        assertEquals("the level-up event fires", true, Player.call("Role", "checkLevelUp", hero));
        assertEquals("once", false, Player.call("Role", "checkLevelUp", hero));

        // Tops exp up to 99, one short of the next level.
        Player.call("Role", "addExp", hero, (short) (99 - Player.num(hero, "exp")));
        assertEquals("99 is not enough", level + 1, Player.num(hero, "level"));
        assertEquals(false, Player.call("Role", "checkLevelUp", hero));
    }

    @Test
    public void winWhenEveryEnemyIsDownLoseWhenThePartyIs() {
        Player.set(bandit, "dead", true);
        // Returns true only once the battle has ended; state 18 is the defeat.
        assertEquals("one bandit left", false, callOn(scene, "checkBattleEnd"));
        Player.set(bandit2, "dead", true);
        assertEquals("won", true, callOn(scene, "checkBattleEnd"));
        assertTrue("not the defeat", Player.num(scene, "state") != 18);

        // Brought back to life so the defeat side can be checked on its own.
        Player.set(bandit, "dead", false);
        Player.set(bandit2, "dead", false);
        Player.set(hero, "dead", true);
        assertEquals("the companion still stands", false, callOn(scene, "checkBattleEnd"));
        Player.set(mate, "dead", true);
        assertEquals("lost", true, callOn(scene, "checkBattleEnd"));
        assertEquals("defeat", 18, Player.num(scene, "state"));
    }
}
