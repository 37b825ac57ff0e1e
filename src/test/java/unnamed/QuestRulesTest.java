/*
 * Checks QuestManager against two quest records written into an in-memory stream in the layout the
 * loadQuests javadoc gives, reloaded before every test. Roles carrying only an id are matched
 * against each quest's giver and target ids. The tests take quest 7 through unlock and completion,
 * read status bits through hasStatus, and write progress with save, then read it back with
 * readProgress after a fresh load.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job 6: how quests are unlocked by their giver, completed at their target, and kept in a save. */
public class QuestRulesTest {

    /**
     * Runs once for the class, before any test.
     */
    @BeforeClass
    public static void device() {
        Player.device();
    }

    /** Two quests as /script.sc section 7 holds them: {id, initial, giver, giverState, target, targetState, targetScene, targetRegion}. */
    @Before
    public void loadQuests() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A count byte, then eight shorts per record: 1 + 2 × 8 × 2 = 33 bytes in all.
        out.writeByte(2);
        // Quest 7 has initial 1, giver 20 and target 21, with scene and region -1; quest 8 has
        // initial 0, giver 30 and target 31, with scene and region 1.
        short[][] records = { { 7, 1, 20, 0, 21, 0, -1, -1 }, { 8, 0, 30, 0, 31, 0, 1, 1 } };
        for (int i = 0; i < records.length; i++)
            for (int j = 0; j < records[i].length; j++)
                out.writeShort(records[i][j]);
        // Runs before every test, so each test parses the same 33 bytes afresh.
        QuestManager.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    /**
     * Only id is set; the roles in these tests differ by nothing else.
     */
    static Role role(int id) {
        Role r = new Role();
        r.id = (short) id;
        return r;
    }

    @Test
    public void giverUnlocksAndTargetCompletes() {
        Role hero = role(1);
        // Role 21 is quest 7's target, not any quest's giver, so nothing is offered.
        assertNull("nobody's quest", QuestManager.matchQuest(hero, role(21)));
        Quest q = QuestManager.matchQuest(hero, role(20));
        assertNotNull("the giver offers quest 7", q);
        assertEquals(7, q.id);
        assertNull("not active yet: its target has nothing", QuestManager.matchActiveQuest(hero, role(21)));

        QuestManager.unlockQuest((short) 7);
        // After unlocking, quest 7 has status 2, as the other tests show, and its giver no longer
        // offers it.
        assertNull("an active quest is not offered again", QuestManager.matchQuest(hero, role(20)));
        assertNull("a wrong role completes nothing", QuestManager.matchActiveQuest(hero, role(20)));
        assertSame(q, QuestManager.matchActiveQuest(hero, role(21)));

        QuestManager.completeQuest((short) 7);
        assertNull("a done quest is not matched again", QuestManager.matchActiveQuest(hero, role(21)));
        assertNull(QuestManager.matchQuest(hero, role(20)));
        QuestManager.unlockQuest((short) 7); // a done quest can't be unlocked again
        // The status stays 4 after the second unlock.
        assertEquals(4, q.status);
        assertEquals(0, QuestManager.activeQuests.size());
        assertTrue(QuestManager.completedQuests.contains(q));
    }

    @Test
    public void hasStatusTestsTheStatusBits() {
        QuestManager.unlockQuest((short) 8);
        assertTrue(QuestManager.hasStatus((short) 8, (short) 2));
        // 6 is 2|4, so status 2 shares a bit with it; 5 is 1|4 and shares none, which is why the
        // next check is false.
        assertTrue("active is within active|done", QuestManager.hasStatus((short) 8, (short) 6));
        assertFalse(QuestManager.hasStatus((short) 8, (short) 5));
        assertTrue("quest 7 is still locked", QuestManager.hasStatus((short) 7, (short) 1));
        // Quest 99 was never loaded, so even the full mask 7 gives false.
        assertFalse("no such quest", QuestManager.hasStatus((short) 99, (short) 7));
    }

    @Test
    public void progressComesBackFromASave() throws IOException {
        QuestManager.unlockQuest((short) 7);
        QuestManager.unlockQuest((short) 8);
        QuestManager.completeQuest((short) 7);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        QuestManager.save(new DataOutputStream(bytes));

        // Reloading resets the statuses, so the asserts below pass only if readProgress puts quest
        // 8 back as active (2) and quest 7 as done (4).
        loadQuests();
        QuestManager.readProgress(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(2, QuestManager.getQuest((short) 8).status);
        assertEquals(4, QuestManager.getQuest((short) 7).status);
        assertEquals(1, QuestManager.activeQuests.size());
        assertEquals(8, ((Quest) QuestManager.activeQuests.elementAt(0)).id);
        assertEquals(7, ((Quest) QuestManager.completedQuests.elementAt(0)).id);
    }
}
