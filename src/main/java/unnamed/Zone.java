/*
 * Runs one skill animation as a set of steps placed around an origin point. loadZone loads it into
 * the static current and records the position, then each call to process advances the steps for a
 * target against the role list and map. process reports whether any step is still waiting or
 * running and counts its calls in tick.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * 区域效果类
 * 负责处理角色在特定区域内的效果
 */
public final class Zone {
    public GameData.SkillStep[] entries;
    public short tick = 0;
    public short originX = 0;
    public short originY = 0;
    public static Zone current;

    /**
     * On a load failure the error is only printed and current keeps its previous value and origin;
     * positions are narrowed to short, so values outside -32768 to 32767 wrap.
     */
    public static final void loadZone(short zoneId, int posX, int posY) {
        try {
            current = GameData.loadSkillAnime(zoneId);
            current.originX = (short) posX;
            current.originY = (short) posY;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final boolean process(Role target, Vector roles, Battle map) {
        boolean hasChanged = false;
        if (entries != null) {
            for (int i = 0; i < entries.length; i++) {
                // Waiting steps start once isReady holds for the target and running steps tick;
                // any step in either state keeps the result true.
                if (entries[i].state == 0) {
                    if (entries[i].isReady(target))
                        entries[i].start(target, roles, map);
                    hasChanged = true;
                } else if (entries[i].state == 1) {
                    entries[i].tick(target, roles, map);
                    hasChanged = true;
                }
            }
        }
        // Counts every call, including calls when there are no entries.
        tick++;
        return hasChanged;
    }

    /**
     * Returns the first step whose id matches, or null when none match or there are no entries.
     */
    public final GameData.SkillStep findEntry(short zoneId) {
        if (entries != null) {
            for (int i = 0; i < entries.length; i++)
                if (entries[i].id == zoneId)
                    return entries[i];
            return null;
        } else {
            return null;
        }
    }
}
