package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1-3: splash and logo to the title menu, a new game to the opening cutscene. */
public class StartTest {

    @BeforeClass
    public static void start() {
        Player.start();
    }

    @Test
    public void titleThenNewGameReachesTheOpeningCutscene() {
        assertTrue("title menu", Player.waitState(15000, 2));
        Player.pressAction(Canvas.FIRE);          // new game
        assertTrue("music prompt", Player.waitState(3000, 13));
        Player.press(Player.RSK);                 // music off
        assertTrue("opening cutscene", Player.waitState(15000, 6));
        assertEquals(89, ((Number) Player.get("Scene", "nextState")).intValue());
    }
}
