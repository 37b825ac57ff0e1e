package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 18-23: battle 1 played by keys from the title, as a player reaches it (new game, the opening
 * cutscene, the village exit (0,4), the world map's node 2). The tests follow one battle in order:
 * setup, the first player turn, auto-battle, the enemy turn, the events and the win, then a second
 * battle that is lost. The game's classes live in the MIDlet class loader: read by reflection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    /**
     * Canvas game actions; Player.pressAction and getKeyCode turn them into key codes.
     */
    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
    /**
     * The key codes of '1', '7', '9' and '*', as MIDP gives them for the keypad.
     */
    static final int KEY_1 = 49, KEY_7 = 55, KEY_9 = 57, STAR = 42;
    static final int HERO = 1, MATE = 3, BANDIT = 512, BANDIT2 = 513, REINFORCEMENT = 514, HERB = 0x1001;

    @BeforeClass
    public static void enterBattleFromTheTitle() {
        Player.newGameToVillage();
        Player.villageToBattle();
        // Battle state 0 is the opening briefing.
        assertTrue("intro", waitBattle(15000, 0));
    }

    // ---------------------------------------------------------------- helpers

    static boolean waitBattle(int ms, int state) {
        // Both the game state and the battle state must match; checked every 50 ms until the time
        // runs out.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Player.sleep(50))
            if (Player.state() == 5 && Player.battleState() == state)
                return true;
        return false;
    }

    static boolean flag(Object of, String name) {
        return ((Boolean) Player.field(of, name)).booleanValue();
    }

    static int[] cursor() {
        return (int[]) Player.field(Player.battle(), "cursorPos");
    }

    static void assertAt(String what, Object role, int x, int y) {
        assertEquals(what, x + "," + y, Player.num(role, "tileX") + "," + Player.num(role, "tileY"));
    }


    // ---------------------------------------------------------------- job 18

    @Test
    public void a_setupPlacesTheUnitsAndTheBriefingReopens() {
        // the start script's spawns, and the battle's chest
        assertAt("hero", Player.role(HERO), 2, 2);
        assertAt("companion", Player.role(MATE), 3, 2);
        assertAt("bandit", Player.role(BANDIT), 5, 6);
        assertAt("bandit 2", Player.role(BANDIT2), 6, 5);
        assertEquals(2, Player.num(Player.role(HERO), "team"));
        assertEquals(2, Player.num(Player.role(MATE), "team"));
        assertEquals(1, Player.num(Player.role(BANDIT), "team"));
        // The chest is held as a unit with id -3.
        assertAt("chest", Player.role(-3), 1, 6);
        Object level = Player.field(Player.battle(), "mapData");
        assertEquals("击败所有山贼", ((String[]) Player.field(level, "winTexts"))[0]);
        assertEquals("我方全灭", ((String[]) Player.field(level, "loseTexts"))[0]);

        // FIRE past the briefing and the turn banner: turn 1, the cursor on the hero, both can act
        int fire = Player.canvas.getKeyCode(FIRE);
        // Stops pressing once the turn starts, so no FIRE reaches the turn itself.
        for (int i = 0; i < 30 && Player.battleState() != 2; i++)
            Player.press(fire);
        assertTrue("player turn", waitBattle(3000, 2));
        assertEquals(1, Player.num(Player.battle(), "turnCount"));
        assertEquals("2,2", cursor()[0] + "," + cursor()[1]);
        assertTrue(flag(Player.role(HERO), "canAct"));
        assertTrue(flag(Player.role(MATE), "canAct"));

        // the system menu reopens the briefing (action 50); FIRE closes it
        Player.press(Player.LSK);
        Player.top("战斗目标", 10000);
        Player.pressAction(DOWN);
        Player.pressAction(FIRE);
        assertTrue("briefing", waitBattle(2000, 26));
        Player.pressAction(FIRE);
        assertTrue("back to the turn", waitBattle(2000, 2));
    }

    // ---------------------------------------------------------------- job 19

    @Test
    public void b_playerTurnCyclesMovesCancelsAttacksPaysForSkillsAndOpensTheMenus() {
        Object hero = Player.role(HERO), mate = Player.role(MATE), bandit2 = Player.role(BANDIT2);
        // Two tiles below the hero, so the hero can reach it this turn.
        Player.standOn(bandit2, 2, 4); // setup: a bandit within the hero's reach

        Player.press(KEY_9); // 9 and 7 cycle the own units
        assertEquals("3,2", cursor()[0] + "," + cursor()[1]);
        assertSame(mate, Player.field(Player.battle(), "selectedUnit"));
        Player.press(KEY_7);
        assertEquals("2,2", cursor()[0] + "," + cursor()[1]);
        assertSame(hero, Player.field(Player.battle(), "selectedUnit"));
        assertEquals("move range shown", 30, Player.battleState());

        // Two steps take the cursor from (2,2) to the bandit's tile at (2,4); FIRE there is
        // refused and state 30 stays.
        Player.pressAction(DOWN); // the bandit's tile: no move there
        Player.pressAction(DOWN);
        Player.pressAction(FIRE);
        assertEquals(30, Player.battleState());
        assertAt("not moved", hero, 2, 2);

        // (2,3) is free and next to the bandit.
        Player.pressAction(UP);
        Player.pressAction(FIRE);
        Player.top("攻击", 10000);
        assertAt("moved", hero, 2, 3);
        Player.press(Player.RSK); // 35: the move is taken back
        assertTrue(waitBattle(2000, 30));
        assertAt("back", hero, 2, 2);
        Player.pressAction(FIRE);
        Player.top("攻击", 10000);

        // the heal costs 5 MP, which the hero lacks: said, and the menu stays
        Player.set(hero, "mp", Short.valueOf((short) 0));
        Player.pressAction(DOWN);
        Player.pressAction(FIRE); // 特技
        Player.top("治疗", 10000);
        Player.pressAction(DOWN);
        Player.pressAction(FIRE); // 治疗
        Player.top("MP不够", 10000);
        Player.pressAction(FIRE);
        // Gives the message time to close before the tabs are moved.
        Player.sleep(300);
        Player.pressAction(LEFT); // back to the 指令 tab
        Player.pressAction(LEFT);
        Player.top("攻击", 10000);
        Player.pressAction(UP);
        Player.pressAction(FIRE); // 攻击
        assertTrue("target selection", waitBattle(2000, 5));
        Player.pressAction(DOWN);
        Player.pressAction(FIRE);
        boolean countered = false; // state 8: the defender's counter-attack plays
        // State 8 lasts only briefly, so it is sampled every 20 ms until the turn passes on.
        for (long end = System.currentTimeMillis() + 10000; Player.battleState() != 2 && System.currentTimeMillis() < end; Player.sleep(20))
            countered |= Player.battleState() == 8;
        assertTrue("mate's turn", waitBattle(1000, 2));
        // 40 is the bandit's starting hp.
        assertTrue("hit", Player.num(bandit2, "hp") < 40);
        assertTrue("countered", countered);
        assertFalse("the hero has acted", flag(hero, "canAct"));
        // With the hero done, the cursor moves on to the companion at (3,2).
        assertEquals("3,2", cursor()[0] + "," + cursor()[1]);

        // LSK system menu, RSK status, 1 help
        Player.press(Player.LSK);
        Player.top("结束回合", 10000);
        Player.press(Player.RSK);
        assertTrue(waitBattle(2000, 2));
        Player.press(Player.RSK);
        Player.top("阿明", 10000);
        Player.press(Player.RSK);
        assertTrue(waitBattle(2000, 2));
        // Each open page sits on this stack: help adds one, RSK removes it.
        Vector pages = (Vector) Player.field(Player.call("ScriptUiManager", "getInstance"), "screenStack");
        Player.press(KEY_1);
        assertEquals("help", 1, pages.size());
        Player.press(Player.RSK);
        assertEquals(0, pages.size());

        // the companion heals itself: 5 MP spent, 30 HP back
        Player.set(mate, "hp", Short.valueOf((short) 40));
        int mp = Player.num(mate, "mp");
        Player.pressAction(FIRE);
        assertTrue(waitBattle(2000, 30));
        Player.pressAction(FIRE); // stays
        Player.top("攻击", 10000);
        Player.pressAction(DOWN);
        Player.pressAction(FIRE);
        Player.top("治疗", 10000);
        Player.pressAction(FIRE);
        assertTrue(waitBattle(2000, 5));
        Player.pressAction(FIRE);
        // Waits until the heal lands and hp changes.
        for (long end = System.currentTimeMillis() + 10000; Player.num(mate, "hp") == 40 && System.currentTimeMillis() < end;)
            Player.sleep(50);
        assertEquals(70, Player.num(mate, "hp"));
        assertEquals(mp - 5, Player.num(mate, "mp"));
    }

    // ---------------------------------------------------------------- job 21

    @Test
    public void c_enemyTurnTicksStatusPlansMovesAndBringsTheReinforcement() {
        Object bandit = Player.role(BANDIT), hero = Player.role(HERO);
        // the start script poisoned bandit 512: 5 HP a turn
        assertTrue("poisoned", ((byte[]) Player.field(bandit, "statusTimers"))[2] > 0);
        // Taken before the enemy phase, so the move can be measured against it.
        int far = Math.abs(Player.num(bandit, "tileX") - Player.num(hero, "tileX")) + Math.abs(Player.num(bandit, "tileY") - Player.num(hero, "tileY"));
        assertTrue("enemy phase", waitBattle(6000, 10));
        // The poisoned bandit loses 5 hp: 40 - 5 = 35.
        assertEquals("the poison ticks as the enemy phase begins", 35, Player.num(bandit, "hp"));

        // the AI walks the bandit towards the party (it moves 3 tiles); then turn 2 opens on its trigger line
        for (long end = System.currentTimeMillis() + 20000; Player.battleState() != 25 && System.currentTimeMillis() < end;)
            Player.sleep(50);
        assertEquals(2, Player.num(Player.battle(), "turnCount"));
        assertEquals("敌人来了，小心！", Player.spokenLine());
        int near = Math.abs(Player.num(bandit, "tileX") - Player.num(hero, "tileX")) + Math.abs(Player.num(bandit, "tileY") - Player.num(hero, "tileY"));
        assertEquals("closer by its 3 tiles", far - 3, near);
        int fire = Player.canvas.getKeyCode(FIRE);
        // FIRE closes the trigger line (state 25) and reaches turn 2.
        for (int i = 0; i < 10 && Player.battleState() != 2; i++)
            Player.press(fire);
        assertTrue(waitBattle(3000, 2));
        assertNull("no reinforcement before the enemy phase of turn 2", Player.role(REINFORCEMENT));

        // end turn 2 from the system menu (23): after the enemies' phase the reinforcement stands at (7,7)
        Player.press(Player.LSK);
        Player.top("结束回合", 10000);
        Player.pressAction(FIRE);
        for (long end = System.currentTimeMillis() + 25000; !(Player.num(Player.battle(), "turnCount") == 3 && Player.battleState() == 2) && System.currentTimeMillis() < end;)
            if (Player.battleState() == 25)
                Player.press(fire);
            else
                Player.sleep(50);
        assertEquals(3, Player.num(Player.battle(), "turnCount"));
        assertEquals(2, Player.battleState());
        assertNotNull(Player.role(REINFORCEMENT));
        assertAt("reinforcement", Player.role(REINFORCEMENT), 7, 7);
        assertEquals(1, Player.num(Player.role(REINFORCEMENT), "team"));
    }

    // ---------------------------------------------------------------- job 20

    @Test
    public void d_autoBattleMenuHandsTheCompanionToTheAi() {
        Object mate = Player.role(MATE), hero = Player.role(HERO);
        // Test e sets it to 1; here it must outlast the turn.
        Player.set(Player.role(BANDIT), "hp", Short.valueOf((short) 40)); // setup: bandit 512 outlasts this turn (job 22 ends it)
        assertTrue(flag(mate, "canAct"));
        Player.press(STAR);
        Player.top("小红  手动", 10000);
        Player.pressAction(DOWN);
        Player.pressAction(FIRE);
        assertTrue(Player.topText(), Player.topText().indexOf("小红  自动") != -1);
        Player.pressAction(FIRE); // chosen again: back to manual
        assertTrue(Player.topText(), Player.topText().indexOf("小红  手动") != -1);
        assertFalse(flag(mate, "autoBattle"));
        Player.pressAction(FIRE);
        assertTrue(flag(mate, "autoBattle"));
        // Without closing the menu, the AI turn cannot be seen running.
        Player.press(Player.RSK); // 85 closes the menu

        // no key: the AI plays the companion's turn, the hero's stays the player's
        for (long end = System.currentTimeMillis() + 10000; flag(mate, "canAct") && System.currentTimeMillis() < end;)
            Player.sleep(50);
        assertFalse("the companion has acted", flag(mate, "canAct"));
        assertTrue("the hero has not", flag(hero, "canAct"));
        assertTrue(waitBattle(10000, 2));
    }

    // ---------------------------------------------------------------- job 22

    @Test
    public void e_lastBanditDownLevelsTheHeroUpPaysTheRewardsRunsItsTriggerThenTheWinResultsApplyAndTheBattleLeaves() {
        Object hero = Player.role(HERO), bandit = Player.role(BANDIT);
        // setup: the other bandits are down, 512 stands next to the hero with 1 HP; the hero is
        // one point from level 2 and steals for sure (equipment bonus 27)
        for (int id = BANDIT2; id <= REINFORCEMENT; id++)
            if (Player.role(id) != null)
                Player.set(Player.role(id), "dead", Boolean.TRUE);
        Player.standOn(hero, 0, 0);
        Player.standOn(bandit, 0, 1);
        Player.set(bandit, "hp", Short.valueOf((short) 1));
        // The kill's 3 experience takes 99 to 102, past 100: level 2.
        Player.set(hero, "exp", Short.valueOf((short) 99));
        ((int[]) Player.field(hero, "bonuses"))[27] = 50;
        int gold = Player.gold(), herbs = Player.count(HERB);

        Player.press(KEY_9); // the cursor to the hero, who can still act
        assertSame(hero, Player.field(Player.battle(), "selectedUnit"));
        Player.pressAction(FIRE); // stays
        Player.top("攻击", 10000);
        Player.pressAction(DOWN);
        Player.pressAction(FIRE); // 特技
        Player.top("重击", 10000);
        Player.pressAction(FIRE); // 重击: the bandit's 10 gold stolen
        assertTrue(waitBattle(2000, 5));
        Player.pressAction(DOWN);
        Player.pressAction(FIRE);
        // the kill is worth 3 experience (the bandit's 10 x 30%): level 2, and skill 3 of that level
        Player.top("升级了", 10000);
        assertEquals(2, Player.num(hero, "level"));
        Player.pressAction(FIRE);
        Player.top("学会了新技能：连斩", 10000);
        Player.pressAction(FIRE);
        assertTrue("the death trigger's line", waitBattle(10000, 25));
        assertEquals("打倒了一个山贼！", Player.spokenLine());
        // won: the rewards (the stolen gold, the bandit's herb) and the win results apply (the
        // companion stays in the party), and the world map opens at node 2
        assertTrue("world map", Player.pressUntil(Player.canvas.getKeyCode(FIRE), 3));
        assertNull("the battle is over", Player.battle());
        assertEquals(gold + 10, Player.gold());
        assertEquals(herbs + 1, Player.count(HERB));
        assertEquals(1, ((Number) Player.get("LevelMap", "currentNode")).intValue());
        assertTrue(((Vector) Player.get("GameMain", "partyRoster")).contains(Player.role(MATE)));
    }

    // ---------------------------------------------------------------- job 23

    @Test
    public void f_lostBattleShowsGameOverAndStaysLostUnpaidThenGoesToTheTitle() {
        // battle 1 again from node 2 of the world map
        assertTrue("battle", Player.pressUntil(Player.canvas.getKeyCode(FIRE), 5));
        int fire = Player.canvas.getKeyCode(FIRE);
        for (int i = 0; i < 40 && Player.battleState() != 2; i++)
            Player.press(fire);
        assertTrue(waitBattle(3000, 2));
        Object hero = Player.role(HERO), mate = Player.role(MATE);
        // setup: both sides of the party 1 HP from defeat, a bandit next to each, far apart
        Player.standOn(hero, 0, 0);
        Player.standOn(Player.role(BANDIT), 0, 1);
        // Far apart, so each bandit reaches only the unit next to it.
        Player.standOn(mate, 7, 7);
        Player.standOn(Player.role(BANDIT2), 7, 6);
        Player.set(hero, "hp", Short.valueOf((short) 1));
        Player.set(mate, "hp", Short.valueOf((short) 1));
        ((int[]) Player.field(Player.role(BANDIT), "bonuses"))[10] = 1; // and they hit for sure (the level-2 hero dodges)
        ((int[]) Player.field(Player.role(BANDIT2), "bonuses"))[10] = 1;

        Player.press(Player.LSK);
        Player.top("结束回合", 10000);
        Player.pressAction(FIRE);
        // Up to 20 s for the enemy phase to take both units down.
        assertTrue("defeat", waitBattle(20000, 18));
        assertEquals("任务失败！", Player.get("GameMain", "gameOverText"));

        // a key: the offer to continue for 2 yuan; paying fails here (the SMS stand-in answers unpaid)
        Player.press(fire);
        Player.top("继续当前失败的战斗", 10000);
        Player.pressAction(FIRE); // 缴费
        // Waits for the payment request to be sent, then a second for its answer.
        for (long end = System.currentTimeMillis() + 5000; Player.queue().size() == 0 && System.currentTimeMillis() < end;)
            Player.sleep(50);
        Player.sleep(1000);
        assertEquals("still lost", 18, Player.battleState());
        for (int i = 0; i < 10 && Player.topText().indexOf("继续当前失败的战斗") == -1; i++) // close what the failed payment shows
            Player.press(i % 2 == 0 ? Player.RSK : fire);
        Player.top("继续当前失败的战斗", 10000);
        assertEquals(18, Player.battleState());
        Player.pressAction(DOWN);
        Player.pressAction(FIRE); // 取消: back to the title
        // Game state 2 is the title.
        assertTrue("title", Player.waitState(10000, 2));
    }
}
