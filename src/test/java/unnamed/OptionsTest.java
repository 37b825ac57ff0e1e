package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 15, 17, 28, 29: the options page, tutorial tips, "more games", pause, title and exit. Helpers from Player. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

    /**
     * The tests run in name order because each one goes on from the screen the previous one left:
     * a and b at the title, c in battle, and d ends the MIDlet, so d must come last.
     */
    @BeforeClass
    public static void start() {
        ChargeTest.start();
    }

    static boolean music() {
        // equals counts a null field as off.
        return Boolean.TRUE.equals(Player.get("GameMain", "musicOn"));
    }

    static boolean tips() {
        // The tips are on exactly when tutorialTips is non-null.
        return Player.get("GameMain", "tutorialTips") != null;
    }

    /** Job 15: title "options" opens page opion2, whose links switch the music and the tutorial tips. */
    @Test
    public void a_optionsPageSwitchesMusicAndTips() {
        Player.pressAction(Canvas.RIGHT);
        Player.pressAction(Canvas.RIGHT);
        Player.fire();
        Player.until("options page", 5000, () -> Player.pageText().contains("新手提示"));
        assertEquals("opion2", Player.field(Player.pages().lastElement(), "name"));
        assertFalse(music());
        Player.fire();                         // music 【开启】
        assertTrue(music());
        Player.down(1);
        Player.fire();                         // music 【关闭】
        assertFalse(music());
        assertFalse(tips());
        Player.down(1);
        Player.fire();                         // tips 【开启】
        assertTrue(tips());
        Player.down(1);
        Player.fire();                         // tips 【关闭】
        assertFalse(tips());
        Player.up(1);
        Player.fire();                         // tips on again, for the battle
        assertTrue(tips());
        Player.down(2);
        Player.fire();                         // 【返回】
        // 【返回】 closes the page completely, and the title (state 2) is back.
        assertEquals(0, Player.pageCount());
        assertEquals(2, Player.state());
    }

    /** Job 28: title "more games" asks the phone to open the maker's site, and the game goes on. */
    @Test
    public void b_moreGamesOpensTheSite() {
        Player.pressAction(Canvas.RIGHT);
        Player.fire();
        // The address is matched with its trailing newline, so a longer address does not pass.
        Player.until("platformRequest", 5000, () -> ChargeTest.platformRequests.toString().contains("URL: http://wap.gamesite.example\n"));
        // The pause lets a state change show up before the check that the title stays.
        Player.sleep(300);
        assertEquals(2, Player.state());
    }

    /**
     * FIRE is pressed only while the tip shows, so no extra press reaches the battle once the tip
     * has closed.
     */
    static void closeTip(String tip) {
        Player.sleep(200);
        Player.until("tip closed", 5000, () -> {
            if (Player.dialogText().contains(tip))
                Player.fire();
            return !Player.dialogText().contains(tip);
        });
    }

    /** Job 17: with tips on, the battle shows them at their points; LSK offers to turn them off; the last one does. */
    @Test
    public void c_tutorialTipsShownInBattleUntilTheLastTurnsThemOff() {
        Player.newGameToVillage();
        Player.villageToBattle();
        Player.until("battle loaded", 8000, () -> Player.battle() != null);
        // FIRE is repeated until the battle leaves state 0, because the intro may need several
        // presses.
        Player.until("intro closed", 15000, () -> {
            Player.fire();
            return Player.battleState() != 0;
        });
        Player.until("first tip", 10000, () -> Player.dialogText().contains("选择我方角色开始行动。"));
        closeTip("选择我方角色开始行动。");
        Player.press(Player.LSK);                  // while tips are on, LSK offers to turn them off: 返回 keeps them
        Player.until("offer", 3000, () -> Player.dialogText().contains("关闭提示"));
        Player.fire();
        Player.until("offer closed", 3000, () -> Player.battleState() == 2 && Player.dialogText().length() == 0);
        assertTrue(tips());
        // The bandit is moved next to the hero so that the attack has a target.
        Player.standOn(Player.role(513), 2, 3);   // setup: a bandit next to the hero
        Player.until("tip at the end of the move", 8000, () -> {
            if (Player.dialogText().length() == 0)
                Player.fire();                 // the hero, then his own tile
            return Player.dialogText().contains("选择行动。");
        });
        closeTip("选择行动。");
        Player.until("tip at the command menu", 8000, () -> {
            // FIRE is pressed only in state 30 with no dialog, so a press cannot close a tip
            // early.
            if (Player.battleState() == 30 && Player.dialogText().length() == 0)
                Player.fire();                 // confirm the move
            return Player.dialogText().contains("选择攻击目标。");
        });
        closeTip("选择攻击目标。");
        Player.fire();                         // 攻击
        Player.until("target selection", 5000, () -> Player.battleState() == 5);
        Player.until("tip at the target", 5000, () -> Player.dialogText().contains("技能会消耗体力或法力。"));
        closeTip("技能会消耗体力或法力。");
        Player.down(1);
        Player.fire();
        Player.until("the last tip, at the attack's end", 15000, () -> Player.dialogText().contains("教学结束，提示已关闭。"));
        assertFalse("tips off", tips());
        closeTip("教学结束，提示已关闭。");
        Player.until("player turn", 10000, () -> Player.battleState() == 2 && Player.dialogText().length() == 0);
    }

    /** Job 29: hiding the canvas pauses at "exit?", RSK resumes; the system menu's exit asks first; 返回标题; title exit ends the MIDlet. */
    @Test
    public void d_pauseResumeTitleAndExit() {
        Display display = Display.getDisplay(Player.midlet);
        // Showing another Displayable hides the canvas, as an incoming call does. The game must
        // pause (state 19).
        display.setCurrent(new Form("来电"));
        assertTrue("paused", Player.waitState(3000, 19));
        Player.press(Player.RSK);
        assertTrue("resumed", Player.waitState(3000, 5));
        // Showing the canvas again must not pause once more: the state stays 5.
        display.setCurrent(Player.canvas);
        Player.sleep(300);
        assertEquals(5, Player.state());

        Player.press(Player.LSK);                  // system menu
        // UP from the first entry wraps around to 退出游戏, the last one.
        Player.up(1);                          // 退出游戏
        Player.fire();
        Player.until("asks first", 3000, () -> Player.dialogText().contains("确定离开游戏吗"));
        Player.press(Player.RSK);                  // no
        // RSK is repeated until every dialog is closed, including the system menu under the
        // question.
        Player.until("menus closed", 3000, () -> {
            if (Player.dialogText().length() > 0)
                Player.press(Player.RSK);
            return Player.dialogText().length() == 0;
        });
        assertEquals("still playing", 5, Player.state());
        assertSame(Player.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());

        Player.battleToTitle();

        Player.pressAction(Canvas.LEFT);           // exit
        Player.fire();
        Player.until("asks first", 3000, () -> Player.dialogText().contains("确定离开游戏吗"));
        Player.fire();
        // After the exit the bridge no longer returns this MIDlet.
        Player.until("the MIDlet ends", 5000, () -> org.microemu.MIDletBridge.getCurrentMIDlet() != Player.midlet);
    }
}
