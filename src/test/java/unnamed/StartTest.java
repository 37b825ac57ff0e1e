package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Jobs 1-3: splash and logo to the title menu, a new game, the opening cutscene; job 29's quit from the pause screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /**
     * One start for the class; the tests continue from each other's state, which is why method
     * order is fixed by name: b needs the cutscene reached in a, and c ends the MIDlet, so it must
     * run last.
     */
    @BeforeClass
    public static void start() {
        Player.start();
    }

    static int menuIndex() {
        return ((Number) Player.get("GameMain", "menuIndex")).intValue();
    }

    static int sceneState() {
        return ((Number) Player.field(Player.get("Scene", "current"), "state")).intValue();
    }

    /** Jobs 1-2: LEFT/RIGHT cycle the title menu; new game, music prompt, loading tip, cutscene 89. */
    @Test
    public void a_titleThenNewGameReachesTheOpeningCutscene() {
        assertTrue("title menu", Player.waitState(15000, 2));
        Player.sleep(500);                                    // "continue" is preselected when a save exists
        // The start index may be "continue", so the check is relative to it.
        int first = menuIndex();
        Player.pressAction(Canvas.RIGHT);
        // Five entries wrap around, so RIGHT from 4 gives 0.
        assertEquals((first + 1) % 5, menuIndex());
        // LEFT back to index 0, new game.
        while (menuIndex() != 0)
            Player.pressAction(Canvas.LEFT);
        Player.pressAction(Canvas.FIRE);                      // new game
        assertTrue("music prompt", Player.waitState(3000, 13));
        Player.press(Player.RSK);                             // music off
        // Answering the prompt moves straight to state 10, the loading screen.
        assertEquals(10, Player.state());
        assertEquals("loading tip", "按5键可以和村民交谈。", Player.field(Player.get("GameMain", "instance"), "loadingMessage"));
        assertTrue("opening cutscene", Player.waitState(15000, 6));
        assertEquals(89, ((Number) Player.get("Scene", "nextState")).intValue());
    }

    /** Job 3: the cutscene's timed walk and dialog box, then RSK skips the rest and its end script opens the world map. */
    @Test
    public void b_openingCutsceneRunsItsEventsAndEndScript() {
        // Up to 5 s for role 1's timed walk to reach tile 4,4.
        for (int i = 0; i < 100 && !"4,4".equals(Player.field(Player.role(1), "tileX") + "," + Player.field(Player.role(1), "tileY")); i++)
            Player.sleep(50);
        assertEquals("walked", "4,4", Player.field(Player.role(1), "tileX") + "," + Player.field(Player.role(1), "tileY"));
        for (int i = 0; i < 40 && Player.get("StageManager", "current") == null; i++)
            Player.sleep(50);
        Object line = Player.get("StageManager", "current");
        assertNotNull("dialog box", line);
        assertEquals("这里就是村子吗？", ((String[]) Player.field(line, "names"))[0]);
        // At most six FIRE presses while the box, scene state 1, stays open.
        for (int i = 0; i < 6 && sceneState() == 1; i++)
            Player.pressAction(Canvas.FIRE);                  // page through the box
        for (int i = 0; i < 100 && sceneState() != 3; i++)
            Player.sleep(50);
        assertEquals("full-screen text", 3, sceneState());
        Player.press(Player.RSK);                             // skip
        assertTrue("world map", Player.waitState(15000, 3));
        assertEquals(0, ((Number) Player.get("LevelMap", "currentNode")).intValue());
        Object village = ((Object[]) Player.get("LevelMap", "nodes"))[0];
        assertTrue("node 1 leads into the village", ((boolean[]) Player.field(village, "flags"))[0]);
    }

    /** Job 29: the host's pause (MicroEmulator's, on minimise) pauses at "exit?" (OptionsTest resumes with RSK); LSK there ends the MIDlet. */
    @Test
    public void c_pausedGameQuitsOnTheLeftSoftKey() {
        // Calls pauseApp directly, as MicroEmulator does when its window is minimised; the game's
        // pause screen is state 19.
        MIDletBridge.getMIDletAccess(Player.midlet).pauseApp();
        assertTrue("paused", Player.waitState(3000, 19));
        Player.press(Player.LSK);
        // Up to 5 s for the emulator to replace the ended MIDlet.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == Player.midlet; i++)
            Player.sleep(50);
        assertNotSame("the MIDlet ended", Player.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
