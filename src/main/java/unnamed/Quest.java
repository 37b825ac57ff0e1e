package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** A quest: given by one NPC, finished at another. status 1 locked, 2 active, 4 done. */
public final class Quest {
    public short id;

    public short status;

    public short initial;

    public short giverId;

    public short giverState;

    public short targetId;

    public short targetState;

    public short targetScene;

    public short targetRegion;

    /*
        /script.sc section 7 record, 8 shorts:
        short id; short initial (0 = put first in the active list);
        short giverId; short giverState (dialog state on unlocking);
        short targetId; short targetState (dialog state on completing);
        short targetScene; short targetRegion (the place marked while active, -1 none)
    */
    public static final Quest read(DataInputStream in) throws IOException {
        Quest q = new Quest();
        q.id = in.readShort();
        q.initial = in.readShort();
        q.giverId = in.readShort();
        q.giverState = in.readShort();
        q.targetId = in.readShort();
        q.targetState = in.readShort();
        q.targetScene = in.readShort();
        q.targetRegion = in.readShort();
        q.status = 1;
        return q;
    }

    public final short match(Role actor, Role target) {
        if (status == 1 && target.id == giverId)
            return giverState;
        return -1;
    }

    public final short matchActive(Role actor, Role target) {
        if (status == 2 && target.id == targetId)
            return targetState;
        return -1;
    }

    public final short priority(Role running, Role target) {
        if (status == 2 && target.id == targetId)
            return targetState;
        return 0;
    }

    public final boolean isReady() {
        return status == 2;
    }

    public final boolean isDone() {
        return status == 4;
    }

    public final void markTargets(MapScene scene) {
        if (scene == null)
            return;
        if (status == 1) {
            Role giver;
            if ((giver = GameMain.findCharacter(giverId)) != null) {
                giver.showIcon = true;
                Role.showTargetArrows(giver, (short)90);
            }
        } else if (status == 2) {
            scene.addHighlight(targetId);
            scene.addGridMarker(targetScene, targetRegion);
        }
    }
}
