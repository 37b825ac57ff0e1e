/*
 * Drives the running game by key presses to save into slot 1 from the system menu, change gold, a
 * quest, the party and the hero's tile, and then load slot 1 back. Loading the empty slot 2 in
 * between must only show a message and leave the changed gold in place. State is read and changed
 * by reflection through Player, and the action number on top of the menu queue tells which menu or
 * prompt is open.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 13 and 14: a game saved from the system menu in a map scene and loaded back from it. */
public class SaveRulesTest {

    @BeforeClass
    public static void enterVillage() {
        Player.newGameToVillage();
        // Gives the village scene a second to settle before any key is pressed.
        Player.sleep(1000);
    }

    static int topAction() {
        java.util.Vector q = Player.queue();
        // Gives -1 when no menu is open; a message on top also reads -1 here, as the slot-2 step
        // shows.
        return q.isEmpty() ? -1 : Player.num(q.lastElement(), "action");
    }

    /**
     * Ids are kept in roster order, so the final assertEquals also checks that the order comes
     * back.
     */
    static java.util.List<Integer> party() {
        java.util.List<Integer> ids = new java.util.ArrayList<Integer>();
        for (Object r : (java.util.Vector) Player.get("GameMain", "partyRoster"))
            ids.add(Player.num(r, "id"));
        return ids;
    }

    static int questStatus(int id) {
        return Player.num(Player.call("QuestManager", "getQuest", (short) id), "status");
    }

    static void closeMenus() {
        for (int i = 0; i < 6 && !Player.queue().isEmpty(); i++)
            Player.press(Player.RSK);
        // Fails if six presses still leave a menu open.
        assertTrue("menus closed", Player.queue().isEmpty());
    }

    @Test
    public void aSavedGameComesBack() {
        Object hero = Player.hero();
        int x = Player.num(hero, "tileX"), y = Player.num(hero, "tileY");
        java.util.List<Integer> party = party();
        assertTrue(party.contains(1) && party.contains(3));
        assertEquals("quest 1 active from the new game", 2, questStatus(1));

        Player.press(Player.LSK);                 // system menu
        Player.press(Player.fireKey());                     // save (17)
        assertEquals(38, topAction());
        Player.press(Player.fireKey());                     // slot 1
        if (topAction() == 31)                    // a save left in slot 1 by an earlier run: overwrite
            Player.press(Player.fireKey());
        // Row 0 of saveSummaries is slot 1, and its second entry is set once the slot has been
        // written.
        assertNotNull("slot 1 holds a save", ((String[][]) Player.get("GameMain", "saveSummaries"))[0][1]);
        closeMenus();

        // Static gold goes to 123, unlike the 500 the save holds, so a real load shows by the gold
        // coming back.
        Player.set(null, "gold", 123);
        Player.call("QuestManager", "completeQuest", (short) 1);
        ((java.util.Vector) Player.get("GameMain", "partyRoster")).removeElement(Player.call("GameMain", "findCharacter", (short) 3));
        Player.set(hero, "tileX", x + 1);

        Player.press(Player.LSK);
        Player.pressAction(Canvas.DOWN);          // load (18)
        Player.press(Player.fireKey());
        assertEquals(37, topAction());
        Player.pressAction(Canvas.DOWN);
        Player.press(Player.fireKey());                     // slot 2 is empty: only a message
        assertEquals(-1, topAction());
        // Three entries: the system menu, the load slot list and the message, whose action is -1.
        assertEquals("the message over the system menu and the slots", 3, Player.queue().size());
        Player.sleep(500);
        // Half a second later the game is still in state 4 with gold 123, so nothing was loaded.
        assertEquals(4, Player.state());
        assertEquals(123, ((Number) Player.get("GameMain", "gold")).intValue());
        closeMenus();

        Player.press(Player.LSK);
        Player.pressAction(Canvas.DOWN);
        Player.press(Player.fireKey());
        Player.press(Player.fireKey());                     // slot 1
        assertEquals("asks first", 1, topAction());
        Player.press(Player.fireKey());                     // yes
        // A load passes through state 10 before state 4 returns with the village.
        assertTrue("loading", Player.waitState(5000, 10));
        assertTrue("back in the village", Player.waitState(15000, 4));
        assertEquals(500, ((Number) Player.get("GameMain", "gold")).intValue());
        assertEquals(2, questStatus(1));
        assertEquals(party, party());
        assertEquals(x, Player.num(Player.hero(), "tileX"));
        assertEquals(y, Player.num(Player.hero(), "tileY"));
    }
}
