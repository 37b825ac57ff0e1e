/*
 * Tracks quest progress in static state: the quests array from load, plus active and completed
 * Vectors that hold the same Quest objects. Status works as a bit value: 1 after reset, 2 active,
 * 4 completed. unlockQuest, completeQuest, reset and readProgress keep it in step with list
 * membership. load must run first, because it creates the Vectors. save writes, and readProgress
 * reads, the active list and then the completed list as id shorts.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class QuestManager {
    public static Quest[] quests;
    
    public static Vector activeQuests;
    
    public static Vector completedQuests;
    
    public static final void reset() {
        for (int i = 0; i < quests.length; i++)
            quests[i].status = 1; 
        activeQuests.removeAllElements();
        completedQuests.removeAllElements();
    }
    
    public static final void load(DataInputStream in) throws IOException {
        // The count is a signed byte, so at most 127 quests fit.
        quests = new Quest[(short)in.readByte()];
        activeQuests = new Vector();
        completedQuests = new Vector();
        for (int i = 0; i < quests.length; i++)
            quests[i] = Quest.read(in); 
    }
    
    public static final void save(DataOutputStream out) throws IOException {
        out.writeShort(activeQuests.size());
        for (int i = 0; i < activeQuests.size(); i++)
            out.writeShort(((Quest)activeQuests.elementAt(i)).id); 
        out.writeShort(completedQuests.size());
        for (int i = 0; i < completedQuests.size(); i++)
            out.writeShort(((Quest)completedQuests.elementAt(i)).id); 
    }
    
    /**
     * Appends to the existing lists, so call it after load or reset. Every saved id must exist in
     * quests, because getQuest returns null otherwise.
     */
    public static final void readProgress(DataInputStream in) throws IOException {
        short activeCount = in.readShort();
        for (int i = 0; i < activeCount; i++) {
            Quest m;
            (m = getQuest(in.readShort())).status = 2;
            activeQuests.addElement(m);
        } 
        short completedCount = in.readShort();
        for (int i = 0; i < completedCount; i++) {
            Quest m;
            (m = getQuest(in.readShort())).status = 4;
            completedQuests.addElement(m);
        } 
    }
    
    /**
     * The first quest in array order whose match is not -1 wins. A nonzero result is also passed
     * to StageManager.setStateOnly for the target.
     */
    public static final Quest matchQuest(Role actor, Role target) {
        if (target == null)
            return null; 
        for (int i = 0; i < quests.length; i++) {
            short responseState;
            if ((responseState = quests[i].match(actor, target)) != -1) {
                if (responseState != 0)
                    StageManager.setStateOnly(target.id, quests[i].id, responseState); 
                return quests[i];
            } 
        } 
        return null;
    }
    
    public static final Quest matchActiveQuest(Role actor, Role target) {
        for (int i = 0; i < activeQuests.size(); i++) {
            Quest m;
            short responseState;
            if ((responseState = (m = (Quest)activeQuests.elementAt(i)).matchActive(actor, target)) != -1) {
                if (responseState != 0)
                    StageManager.setStateOnly(target.id, m.id, responseState); 
                return m;
            } 
        } 
        return null;
    }
    
    public static final Quest getQuest(short id) {
        if (quests != null) {
            for (int i = 0; i < quests.length; i++) {
                if (quests[i].id == id)
                    return quests[i]; 
            } 
            return null;
        } 
        return null;
    }
    
    public static final void unlockQuest(short id) {
        Quest m;
        if ((m = getQuest(id)) != null) {
            Log.log(new StringBuffer().append("解锁任务ID = ").append(id).toString());
            // Quests that are already active or completed are left alone. A quest with initial 0
            // goes to the front of the active list.
            if (m.status != 2 && m.status != 4) {
                m.status = 2;
                if (m.initial == 0) {
                    activeQuests.insertElementAt(m, 0);
                } else {
                    activeQuests.addElement(m);
                } 
            } 
        } 
    }
    
    public static final void completeQuest(short id) {
        Quest m;
        if ((m = getQuest(id)) != null && m.status != 4) {
            Log.log(new StringBuffer().append("完成任务ID = ").append(id).toString());
            m.status = 4;
            // removeElement does nothing if the quest was not active.
            activeQuests.removeElement(m);
            completedQuests.addElement(m);
        } 
    }
    
    public static final boolean hasStatus(short id, short state) {
        Quest m;
        if ((m = getQuest(id)) != null) {
            Log.log(new StringBuffer().append("m.status = ").append(m.status).append(", state = ").append(state).toString());
            // state may combine bits: 6 matches a quest that is either active or completed.
            if ((m.status & state) != 0)
                return true; 
        } 
        return false;
    }
}
