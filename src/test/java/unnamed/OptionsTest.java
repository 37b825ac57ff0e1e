package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 15, 17, 28, 29: the options page, tutorial tips, "more games", pause, title and exit. Helpers from ChargeTest. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {

    @BeforeClass
    public static void start() {
        ChargeTest.start();
    }

    static boolean music() {
        return Boolean.TRUE.equals(Player.get("GameMain", "fadeActive"));
    }

    static boolean tips() {
        return Player.get("GameMain", "saveSlotInfos") != null;
    }

    /** Job 15: title "options" opens page opion2, whose links switch the music and the tutorial tips. */
    @Test
    public void a_optionsPageSwitchesMusicAndTips() {
        Player.pressAction(Canvas.RIGHT);
        Player.pressAction(Canvas.RIGHT);
        ChargeTest.fire();
        ChargeTest.until("options page", 5000, () -> ChargeTest.pageText().contains("新手提示"));
        assertEquals("opion2", Player.field(ChargeTest.pages().lastElement(), "name"));
        assertFalse(music());
        ChargeTest.fire();                         // music 【开启】
        assertTrue(music());
        ChargeTest.down(1);
        ChargeTest.fire();                         // music 【关闭】
        assertFalse(music());
        assertFalse(tips());
        ChargeTest.down(1);
        ChargeTest.fire();                         // tips 【开启】
        assertTrue(tips());
        ChargeTest.down(1);
        ChargeTest.fire();                         // tips 【关闭】
        assertFalse(tips());
        ChargeTest.up(1);
        ChargeTest.fire();                         // tips on again, for the battle
        assertTrue(tips());
        ChargeTest.down(2);
        ChargeTest.fire();                         // 【返回】
        assertEquals(0, ChargeTest.pageCount());
        assertEquals(2, Player.state());
    }

    /** Job 28: title "more games" asks the phone to open the maker's site, and the game goes on. */
    @Test
    public void b_moreGamesOpensTheSite() {
        Player.pressAction(Canvas.RIGHT);
        ChargeTest.fire();
        ChargeTest.until("platformRequest", 5000, () -> ChargeTest.platformRequests.toString().contains("URL: http://wap.gamesite.example\n"));
        Player.sleep(300);
        assertEquals(2, Player.state());
    }

    static void closeTip(String tip) {
        Player.sleep(200);
        ChargeTest.until("tip closed", 5000, () -> {
            if (ChargeTest.dialogText().contains(tip))
                ChargeTest.fire();
            return !ChargeTest.dialogText().contains(tip);
        });
    }

    /** Job 17: with tips on, the battle shows them at their points; LSK turns them off. */
    @Test
    public void c_tutorialTipsShownInBattleUntilTurnedOff() {
        Player.pressAction(Canvas.RIGHT);
        Player.pressAction(Canvas.RIGHT);          // new game
        ChargeTest.newGameToVillage();
        ChargeTest.villageToBattle();
        ChargeTest.until("battle loaded", 8000, () -> ChargeTest.battle() != null);
        ChargeTest.until("intro closed", 15000, () -> {
            ChargeTest.fire();
            return ChargeTest.battleState() != 0;
        });
        ChargeTest.until("first tip", 10000, () -> ChargeTest.dialogText().contains("选择我方角色开始行动。"));
        closeTip("选择我方角色开始行动。");
        ChargeTest.until("tip at the end of the move", 8000, () -> {
            if (ChargeTest.dialogText().length() == 0)
                ChargeTest.fire();                 // the hero, then his own tile
            return ChargeTest.dialogText().contains("选择行动。");
        });
        assertTrue(tips());
        closeTip("选择行动。");
        ChargeTest.until("tip at the command menu", 8000, () -> {
            if (ChargeTest.battleState() == 30 && ChargeTest.dialogText().length() == 0)
                ChargeTest.fire();                 // confirm the move
            return ChargeTest.dialogText().contains("选择攻击目标。");
        });
        closeTip("选择攻击目标。");
        ChargeTest.down(3);                        // 待机
        ChargeTest.fire();
        ChargeTest.until("the next unit's turn shows the first tip again", 8000, () -> ChargeTest.dialogText().contains("选择我方角色开始行动。"));
        closeTip("选择我方角色开始行动。");
        assertTrue(tips());
        Player.press(Player.LSK);                  // while tips are on, LSK offers to turn them off
        ChargeTest.until("offer", 3000, () -> ChargeTest.dialogText().contains("关闭提示"));
        ChargeTest.down(1);
        ChargeTest.fire();
        assertFalse("tips off", tips());
        ChargeTest.until("player turn", 10000, () -> ChargeTest.battleState() == 2 && ChargeTest.dialogText().length() == 0);
    }

    /** Job 29: hiding the canvas pauses at "exit?", RSK resumes; the system menu's exit asks first; 返回标题; title exit ends the MIDlet. */
    @Test
    public void d_pauseResumeTitleAndExit() {
        Display display = Display.getDisplay(Player.midlet);
        display.setCurrent(new Form("来电"));
        assertTrue("paused", Player.waitState(3000, 19));
        Player.press(Player.RSK);
        assertTrue("resumed", Player.waitState(3000, 5));
        display.setCurrent(Player.canvas);
        Player.sleep(300);
        assertEquals(5, Player.state());

        Player.press(Player.LSK);                  // system menu
        ChargeTest.up(1);                          // 退出游戏
        ChargeTest.fire();
        ChargeTest.until("asks first", 3000, () -> ChargeTest.dialogText().contains("确定离开游戏吗"));
        Player.press(Player.RSK);                  // no
        ChargeTest.until("menus closed", 3000, () -> {
            if (ChargeTest.dialogText().length() > 0)
                Player.press(Player.RSK);
            return ChargeTest.dialogText().length() == 0;
        });
        assertEquals("still playing", 5, Player.state());
        assertSame(Player.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());

        Player.press(Player.LSK);
        ChargeTest.up(2);                          // 返回标题
        ChargeTest.fire();
        ChargeTest.until("asks first", 3000, () -> ChargeTest.dialogText().contains("返回主界面"));
        ChargeTest.fire();
        assertTrue("title", Player.waitState(5000, 2));
        Player.sleep(300);

        Player.pressAction(Canvas.LEFT);           // exit
        ChargeTest.fire();
        ChargeTest.until("asks first", 3000, () -> ChargeTest.dialogText().contains("确定离开游戏吗"));
        ChargeTest.fire();
        ChargeTest.until("the MIDlet ends", 5000, () -> org.microemu.MIDletBridge.getCurrentMIDlet() != Player.midlet);
    }
}
