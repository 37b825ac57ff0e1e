/*
 * Drives scripted character events. Each TextData is cached in a Hashtable under a key that packs
 * a character kind with a quest or state id, and its counter selects the current page of text and
 * commands. Lookups go through getCached, which loads missing entries via GameData and restores
 * counters snapshotted by saveStates. The activate and set methods pick a stage, move the camera
 * to its character and show a hint icon. runScript then executes the command list at the current
 * counter and replaces current. typeText pages through the text of current using the shared cursor
 * fields textPos, visibleCount and slotY, which paintBox and paintCursor read when drawing the
 * dialog box.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StageManager {
    // 角色提示图标帧id，按剧本属性索引
    public static final short[] frameIds = { 403, 252, 251, 250, 249, 246, 245, 244, 243 };

    // 对话栏半字宽
    public static int halfCharWidth = (GameMain.font.charWidth('宽'))/2;
    // 对话栏每行字符
    public static int charsPerLine = (320 - GameMain.font.charWidth('宽'))/GameMain.font.charWidth('宽');
    // 对话栏每页最多字符 = 2 * charsPerLine
    public static int maxChars = charsPerLine * 2;

    // 对话栏初始参数
    public static int lineHeight = 0,
        charWidth = 0,
        lineSpacing = 1,
        textOffsetY = 0;

    // 当前文本数据
    public static TextData current = null;

    /* 剧本状态控制参数 */
    // 文本显示光标参数
    public static int textPos = 0, visibleCount = 0;

    // 对话框当前显示高度
    public static int slotY = 0;

    // 脚本执行后是否需要刷新
    public static boolean dirty = false;

    /**
     * stages maps packed Integer keys to cached TextData; savedStates maps the same keys to Short
     * counters. Both are created lazily by whichever method needs them first.
     */
    public static Hashtable stages = null,
        savedStates = null;

    // 普通文字演出参数
    public static int textX = 0, textY = 0;

    static {
        // 旁白
        char[] narrator = { '\u65c1', '\u767d' };
    }

    /*
        短期内保存所有剧本状态
    */
    public static final void saveStates() {
        // Snapshots the counter of every currently cached stage so it survives clearCache and a
        // later reload.
        TextData dialog = null;

        if (StageManager.stages == null)
            StageManager.stages =
                new Hashtable();
        if (StageManager.savedStates == null)
            StageManager.savedStates =
                new Hashtable();

        // Cleared first, so keys for stages no longer cached lose their saved counters.
        StageManager.savedStates.clear();

        for (final Enumeration keys = StageManager.stages.keys();
            keys.hasMoreElements();) {
            Object key = keys.nextElement();
            dialog = (TextData)StageManager.stages.get(key);

            // Stores the counter as a Short value, which getCached unboxes on a fresh load.
            StageManager.savedStates.put(key,
                new Short(dialog.counter));
        }
    }

    /*
        获取角色触发的剧本事件
    */
    public static final TextData getStage(short id, short mapId) {
        // Packs the kind and map id into one key and goes through the cache like every other
        // lookup.
        return StageManager.getCached(
            StageManager.packKey(id, mapId));
    }

    /**
     * Returns the cached stage, or loads and caches it. A saved counter is applied only on a fresh
     * load, so an entry already in the cache keeps its live counter. Returns null when loadStage
     * yields null, and nothing is cached in that case.
     */
    private static TextData getCached(int key) {
        TextData data = null;

        if (null == StageManager.stages)
            StageManager.stages =
                new Hashtable();

        // 查找缓存
        if (null == (data = (TextData)
            StageManager.stages.get(new Integer(key)))) {
            // 从包中读取
            if (null != (data =
                StageManager.loadStage(key)))
                StageManager.stages.put(
                    new Integer(key), data);

            // 更新剧本状态
            if (null != data) {
                // savedStates may still be null here if saveStates has never run.
                if (null == StageManager.savedStates)
                    StageManager.savedStates =
                        new Hashtable();
                Short savedData = (Short)
                    StageManager.savedStates.get(new Integer(key));
                // Without a saved entry, the counter keeps the value set by the loader.
                if (null != savedData)
                    data.counter = savedData.shortValue();
            }
        }

        return data;
    }

    /**
     * Keeps savedStates, so stages reloaded after this regain the counters from the last
     * saveStates.
     */
    public static final void clearCache() {
        if (null != StageManager.stages)
            StageManager.stages.clear();
    }

    /*
        通过给出的剧本id从包中读取剧本
    */
    private static TextData loadStage(int key) {
        TextData data = null;

        try {
            // An IOException is printed and swallowed, so callers only see null.
            data = GameData.loadDialog(key);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return data;
    }

    /*
        获取指定剧本
        并移动相机到该剧本挂载的NPC
    */
    public static final TextData activateByTrigger(
        Role running, Role target, Quest curQuest) {
        Role stageRole = null;
        // Keyed on the target role's id combined with the quest id; the running role is not used
        // here.
        TextData triggerStage = StageManager.getCached(
            StageManager.packKey(target.id, curQuest.id));

        // 显示对话角色图标
        if (null != triggerStage && null !=
            (stageRole = GameMain.findCharacter(triggerStage.kind)))
        if (GameMain.isOnCurrentMap(stageRole)) {
            // The camera move and icon only happen when the stage's kind names a character on the
            // current map; the stage is returned either way, or null when none exists.
            GameMain.centerCamera(
                stageRole.pixelX,
                stageRole.pixelY,
                false);

            stageRole.showIcon = true;
            // The icon frame comes from attributes[counter] mapped through frameIds.
            Role.showTargetArrows(
                stageRole,
                StageManager.frameIds[(int)triggerStage.attributes[triggerStage.counter]]);
        }

        return triggerStage;
    }

    /*
       获取指定剧本
       按任务列表顺序取第一个有剧本的任务，相机移动到该剧本的NPC身上
   */
    public static final TextData activateNearest(
        Role running, Role target) {
        Role stageRole = null;
        int questIndex;
        TextData triggerStage = null;
        Quest quest = null;

        // Scans the active quests in list order. The first quest with a stage for this target
        // wins, and the loop breaks there.
        for (questIndex = 0;
            questIndex < QuestManager.activeQuests.size();
            questIndex++){
            if (null != (triggerStage = StageManager.getCached(
                StageManager.packKey(target.id,
                (quest = (Quest)QuestManager.activeQuests.elementAt(questIndex)).id)))) {
                // 由任务给出剧本状态
                short ph = quest.priority(running, target);
                // Only a positive priority overrides the counter; zero or negative leaves the
                // cached or restored value.
                if (ph > 0)
                    triggerStage.counter = ph;

                break;
            }
        }

        // 载入默认剧本
        if (null == triggerStage)
            triggerStage = StageManager.getCached(
                StageManager.packKey(target.id, (short)0));

        // 显示对话角色图标
        if (null != triggerStage && null !=
            (stageRole = GameMain.findCharacter(triggerStage.kind)))
        if (GameMain.isOnCurrentMap(stageRole)) {
            GameMain.centerCamera(
                stageRole.pixelX,
                stageRole.pixelY,
                false);

            stageRole.showIcon = true;
            Role.showTargetArrows(
                stageRole,
                StageManager.frameIds[(int)triggerStage.attributes[triggerStage.counter]]);
        }

        return triggerStage;
    }

    /*
        获取默认剧本或指定剧本
    */
    public static final TextData activateOrDefault(short kind, short state) {
        // Tries the exact (kind, state) key first, then falls back to (kind, 0). The camera
        // follows the character named by the kind argument, not triggerStage.kind.
        TextData triggerStage = StageManager.getCached(
            StageManager.packKey(kind, state));
        Role stageRole = null;

        if (null == triggerStage)
            triggerStage = StageManager.getCached(
                StageManager.packKey(kind, (short)0));

        if (null != triggerStage && null !=
            (stageRole = GameMain.findCharacter(kind)))
        if (GameMain.isOnCurrentMap(stageRole)) {
            GameMain.centerCamera(
                stageRole.pixelX,
                stageRole.pixelY,
                false);

            stageRole.showIcon = true;
            Role.showTargetArrows(
                stageRole,
                StageManager.frameIds[(int)triggerStage.attributes[triggerStage.counter]]);
        }

        return triggerStage;
    }

    /**
     * Same fallback as activateOrDefault, but writes newState into the counter before showing the
     * icon, so the icon reflects the new state.
     */
    public static final TextData setStageState(
        short kind, short state, short newState) {
        TextData triggerStage = StageManager.getCached(
            StageManager.packKey(kind, state));
        Role stageRole = null;

        if (null == triggerStage)
            triggerStage = StageManager.getCached(
                StageManager.packKey(kind, (short)0));

        if (null != triggerStage) {
            // This changes the shared cached object, so every later lookup of this key sees the
            // new counter until it is reloaded.
            triggerStage.counter = newState;

            if (null != (stageRole = GameMain.findCharacter(kind)))
            if (GameMain.isOnCurrentMap(stageRole)) {
                GameMain.centerCamera(
                    stageRole.pixelX,
                    stageRole.pixelY,
                    false);

                stageRole.showIcon = true;
                Role.showTargetArrows(
                    stageRole,
                    StageManager.frameIds[(int)triggerStage.attributes[triggerStage.counter]]);
            }
        }

        return triggerStage;
    }

    /**
     * Same key fallback as setStageState, without the camera or icon; nothing happens if neither
     * key has a stage.
     */
    public static final void setStateOnly(short kind, short state, short newState) {
        TextData triggerStage = StageManager.getCached(
            StageManager.packKey(kind, state));

        if (null == triggerStage) {
            triggerStage = StageManager.getCached(
                StageManager.packKey(kind, (short)0));

            if (null != triggerStage)
                triggerStage.counter = newState;
        } else
            triggerStage.counter = newState;
    }

    private static int packKey(short kind, short state) {
        // Kind occupies the high 16 bits and state is added below, so kind 3 with state 5 gives
        // 3*65536 + 5 = 196613.
        return (kind << 16) + state;
    }

    /*
        执行当前剧本的指令

        @return 最后执行的指令类型
    */
    public static final short runScript() {
        // 清除按键状态
        GameCanvas.clearPressedKeys();

        // Holds the opcode of the last command 1, 2 or 3 executed; the other opcodes leave it
        // unchanged.
        short type = 0;
        TextData cond = null;
        // A local copy is kept because StageManager.current is overwritten once the loop ends.
        final TextData current = StageManager.current;
        Role stageRole = null;
        // Reset on every run; commands set it when the caller should refresh after the script.
        StageManager.dirty = false;

        if (null != current) {
            // Hides the hint icon of the character whose stage is now running.
            if (null != (stageRole = GameMain.findCharacter(StageManager.current.kind)))
                stageRole.showIcon = false;

            // The page chosen by counter is a flat list of opcodes, each followed by its operands.
            // Every case advances i by exactly its opcode plus operand count.
            final short[] frame = current.offsets[current.counter];
            int i;
            for (i = 0;
                i < frame.length;) {
                switch (frame[i]) {
                    /*
                        指令0：空指令
                    */
                case 0:
                    i++;
                    break;

                    /*
                        指令1：设置剧本状态并显示图标 [kind] [state] [newState]
                    */
                case 1:
                    // cond keeps the stage returned here; the last one set becomes current after
                    // the loop.
                    cond = StageManager.setStageState(
                        frame[i + 1],
                        frame[i + 2],
                        frame[i + 3]);
                    type = 1;
                    i += 4;
                    break;

                    /*
                        指令2：解锁任务 [id] [autochain]
                    */
                case 2:
                    Quest quest = null;
                    // A nonzero autochain operand marks the script dirty when the unlocked quest
                    // reports ready.
                    QuestManager.unlockQuest(
                        (quest = QuestManager.getQuest(frame[i + 1])).id);
                    if (0 != frame[i + 2] && quest.isReady())
                        StageManager.dirty = true;

                    type = 2;
                    i += 3;
                    break;

                    /*
                        指令3：完成任务 [id] [autochain]
                    */
                case 3:
                    quest = null;
                    // As with opcode 2, a nonzero autochain marks the script dirty, here when the
                    // quest reports done.
                    QuestManager.completeQuest((
                        quest = QuestManager.getQuest(frame[i + 1])).id);
                    if (0 != frame[i + 2] && quest.isDone())
                        StageManager.dirty = true;

                    type = 3;
                    i += 3;
                    break;

                    /*
                        指令4：仅设置剧本状态 [kind] [state] [newState]
                    */
                case 4:
                    // Unlike opcode 1, this does not move the camera, show an icon or change type
                    // or cond.
                    StageManager.setStateOnly(
                        frame[i + 1],
                        frame[i + 2],
                        frame[i + 3]);

                    i += 4;
                    break;

                    /*
                        指令5：清除地图加载器
                    */
                case 5:
                    // Always marks the script dirty so the caller refreshes the map view.
                    GameMain.instance.mapScene.clearHighlights();
                    StageManager.dirty = true;

                    i++;
                    break;

                    /*
                        指令6：设置角色方向 [kind] [direction]
                    */
                case 6:
                    if (null != (stageRole = GameMain.findCharacter(frame[i + 1]))) {
                        // The sprite animation index is direction / 2, so direction 6 plays
                        // animation 3.
                        stageRole.direction = frame[i + 2];
                        stageRole.sprite.play(
                            stageRole.direction / 2,
                            -1);
                    }

                    i += 3;
                    break;

                    /*
                        指令7：询问对话 [kind] [state] [index] [params...]
                    */
                case 7:
                    // Operands are kind, state, a page index, and then six parameters.
                    TextData cutscene = StageManager.getStage(
                        frame[i + 1],
                        frame[i + 2]);
                    if (null != cutscene) {
                        // The page layout is: cmd[1] is the length of the first condition list,
                        // whose entries start at cmd[2], and the second list's length follows
                        // right after. For example, cmd {x,2,a,b,1,c} gives lists {a,b} and {c}.
                        String evtName = cutscene.names[frame[i + 3]];
                        short[] cmd = cutscene.offsets[frame[i + 3]];
                        GameMain.eventConditions = null;
                        GameMain.eventConditions = new short[2][];

                        // 条件检测指令
                        GameMain.eventConditions[0] = new short[cmd[1]];
                        for (int j = 0;
                            j < GameMain.eventConditions[0].length;
                            j++)
                            GameMain.eventConditions[0][j] = cmd[j + 2];

                        GameMain.eventConditions[1] = new short[cmd[GameMain.eventConditions[0].length + 2]];
                        for (int j = 0;
                            j < GameMain.eventConditions[1].length;
                            j++)
                            GameMain.eventConditions[1][j] = cmd[j + 3 + GameMain.eventConditions[0].length];

                        if (null == GameMain.eventParams)
                            GameMain.eventParams = new short[2][3];

                        // With the default 2x3 table, the six operands frame[i+4] to frame[i+9]
                        // are copied row by row into eventParams.
                        int pos = 0;
                        for (int j = 0;
                            j < GameMain.eventParams.length;
                            j++)
                        for (int k = 0;
                            k < GameMain.eventParams[j].length;
                            k++) {
                            GameMain.eventParams[j][k] = frame[i + 4 + pos];
                            pos++;
                        }

                        // Shows the page name as a yes/no prompt whose choices carry the codes 51
                        // and 52.
                        GameMain.dialogs.show(
                            evtName,
                            (byte)-1,
                            new String[] { "是", "否" },
                            new byte[] { 51, 52 },
                            2);

                        StageManager.dirty = true;
                    }
                    // Always skips ten shorts (the opcode, three ids and six parameters), even
                    // when no stage was found.
                    i += 10;
                    break;

                    /*
                        指令8：激活NPC [id]
                    */
                case 8:
                    GameMain.activateNpc(frame[i + 1]);

                    i += 2;
                    break;

                    /*
                        指令9：进入地图 [a] [b] [local_lock] [tile_count] [tiles...]
                    */
                case 9:
                    // Each NPC entry is four shorts passed to moveNpc together with the shared
                    // lock flag.
                    GameMain.instance.mapScene.setTarget(
                        frame[i + 1],
                        frame[i + 2]);
                    boolean localLock = (frame[i + 3] != 0);
                    for (int j = 0;
                        j < frame[i + 4];
                        j++)
                        GameMain.instance.mapScene.moveNpc(
                            frame[i + 5 + j * 4],
                            frame[i + 5 + j * 4 + 1],
                            frame[i + 5 + j * 4 + 2],
                            frame[i + 5 + j * 4 + 3],
                            localLock);

                    // The stride is four per entry, so a count of 2 advances i by 5 + 8 = 13.
                    i += 5 + (int)frame[i + 4] * 4;
                    break;

                    /*
                        指令10：faceto [kind] [targetId]
                        让NPC面向某个角色方向站立
                    */
                case 10:
                    Role target = null;
                    // Both roles must be found, and the target's id must also be registered in
                    // charactersById.
                    if (null != (stageRole = GameMain.findCharacter(frame[i + 1]))
                        && null != (target = GameMain.findCharacter(frame[i + 2])))
                    if (GameMain.charactersById.containsKey(new Short(target.id))) {
                        Role.faceTowards(stageRole, target.tileX, target.tileY);
                    }
                    i += 3;
                    break;

                    /*
                        指令11：effect [count] [data ...]
                    */
                case 11:
                    // The count operand sizes the copy, and i then skips the count plus 2 for the
                    // opcode and count.
                    short[] effects = new short[frame[i + 1]];
                    for (int j = 0;
                        j < effects.length;
                        j++)
                        effects[j] = frame[i + 2 + j];

                    // The script is marked dirty only when applyEffects reports true.
                    if (ItemEffectManager.applyEffects(effects, true, false, false))
                        StageManager.dirty = true;

                    i += frame[i + 1] + 2;
                    break;

                case 12:
                    GameMain.loadTutorialTips((int)frame[i + 1]);
                    i += 2;
                    break;

                case 13:
                    GameMain.clearTutorialTips();
                    i++;
                    break;
                }
            }

            // current becomes the stage from the last opcode 1, or null when none ran, which ends
            // the script.
            StageManager.current = cond;
        }

        return type;
    }

    /**
     * Types the current page and, once it is finished, evicts resource caches keyed by size, the
     * speaker's role cache, and entry 338. Returns true when there is no current stage.
     */
    public static final boolean advanceText(int goalHeight) {
        boolean finish = true;

        if (null != StageManager.current) {
            if (finish =
                StageManager.typeText(StageManager.current.names[StageManager.current.counter], goalHeight)) {
                    ResourceCache.cache.remove(new Integer(StageManager.current.size));
                    Role.removeCache(StageManager.current.kind);
                    ResourceCache.cache.remove(new Integer(338));
            }
        }

        return finish;
    }

    public static final void layoutText( ) {
        String text = null;
        StageManager.slotY = 0;

        // Ceiling division: 25 characters at 19 per line gives 1 + 1 = 2 lines.
        int lineCount = (text = StageManager.current.names[StageManager.current.counter]).length( ) / charsPerLine + ((text.length( ) % charsPerLine == 0) ? 0 : 1);
        // Centres the text block vertically in 240 pixels; text longer than one page is laid out
        // as two lines.
        StageManager.textY = (240 - (GameMain.lineHeight + lineSpacing) * ((text.length( ) <= StageManager.maxChars) ? lineCount : 2)) / 2;
        // Centres horizontally in 320 pixels, using the real length for single-line text and the
        // full line width otherwise.
        StageManager.textX = (320 - ((text.length( ) <= StageManager.charsPerLine) ? text.length( ) : StageManager.charsPerLine) * GameMain.charWidth) / 2;
    }

    /**
     * Same as advanceText, except that the speaker's role cache is kept.
     */
    public static final boolean finishText(int goalHeight) {
        boolean finish = true;

        if (null != StageManager.current) {
            if (finish =
                StageManager.typeText(StageManager.current.names[StageManager.current.counter], goalHeight)) {
                ResourceCache.cache.remove(new Integer(StageManager.current.size));
                ResourceCache.cache.remove(new Integer(338));
            }
        }

        return finish;
    }

    /**
     * Returns true only after the last page has been fully shown and acknowledged with key 65536.
     * Every other path returns false.
     */
    public static final boolean typeText(String text, int goalHeight) {
        boolean finish = true;

        // Assigned at entry, so the box is at full height on every call before the key checks
        // below.
        StageManager.slotY = goalHeight;
        // 未按键时逐字显示
        if (!GameCanvas.isKeyTapped(65536)) {
            if (StageManager.slotY < goalHeight)
                StageManager.slotY += goalHeight / 4;
            else {
                StageManager.slotY = goalHeight;
                // Without a key, at most one more character is revealed per call, and only once
                // Hud.advanceStep returns false.
                if (StageManager.visibleCount < StageManager.maxChars) {
                    if (StageManager.textPos + StageManager.visibleCount < text.length( ))
                    if (!Hud.advanceStep(
                        GameMain.charWidth, GameMain.lineHeight)) {
                        StageManager.visibleCount++;
                        Hud.startStepTimer( );
                    }
                }
            }

            finish = false;
        // 直接填充
        } else {
            if (StageManager.slotY < goalHeight) {
                StageManager.slotY = goalHeight;
                finish = false;
            } else {
                // 本页未结束
                if (StageManager.visibleCount < StageManager.maxChars
                    && StageManager.textPos + StageManager.visibleCount < text.length( )) {
                    // The first tap fills the page: with textPos 0, maxChars 38 and length 50,
                    // visibleCount becomes 38.
                    if (StageManager.textPos + StageManager.maxChars < text.length( ))
                        StageManager.visibleCount = StageManager.maxChars;
                    else
                        StageManager.visibleCount = text.length( ) - StageManager.textPos;

                    finish = false;
                }
                // 跳下一页
                else if (finish = (StageManager.textPos + StageManager.visibleCount >= text.length( ))) {
                    StageManager.visibleCount = 0;
                    StageManager.textPos = 0;
                    StageManager.slotY = 0;
                } else {
                    StageManager.visibleCount = 0;
                    StageManager.textPos += StageManager.maxChars;
                    finish = false;
                }
            }
        }

        return finish;
    }

    public static final void paintCursor(
        Graphics g, int width, int boxHeight) {

        // Drawn only once the box has reached full height.
        if (null != StageManager.current)
        if (StageManager.slotY == boxHeight) {

            String desc = (StageManager.current).names[(StageManager.current).counter];
            final int[] prevType = Hud.drawOutlinedText(g,
                desc, StageManager.textPos, StageManager.textPos + StageManager.visibleCount,
                GameMain.charWidth, GameMain.lineHeight, StageManager.lineSpacing,
                0xffffff, 0x23b0, StageManager.textX, StageManager.textY,
                width - StageManager.halfCharWidth,
                (StageManager.current).bounds[(StageManager.current).counter]);

            // The pending character is drawn at the slot returned by drawOutlinedText; when the
            // page is complete, the timer icon is shown instead.
            if ((StageManager.visibleCount < StageManager.maxChars) &&
                (StageManager.textPos + StageManager.visibleCount < desc.length( ))) {
                    g.setColor(0xffffff);
                    Hud.drawClippedChar(g,
                            desc.charAt(StageManager.textPos + StageManager.visibleCount),
                            prevType[0], prevType[1]);
            }
            else
                Hud.drawTimer(g,
                             5,
                             (width - 24) / 2,
                             222);
        }
    }

    public static final void paintText(Graphics g, int x, int y, int boxWidth, int boxHeight, Frame bgCenter) {
        // A size of -1 selects name-plate resource 304, onto which paintBox writes the stage's
        // text as the name.
        if (null != StageManager.current)
            StageManager.paintBox(g,
                StageManager.current.text,
                StageManager.current.size == -1 ? (short)304 : StageManager.current.size,
                StageManager.current.names[StageManager.current.counter],
                x, y, boxWidth, boxHeight,
                Role.findCard(StageManager.current.kind), bgCenter);
    }

    public static final void paintBox(
        Graphics g, char[] stageName, short stageNameId, String desc,
        int x, int y, int boxWidth, int boxHeight,
        Frame bgBorder, Frame bgCenter
    ) {
        int toX = x, toY = y;

            g.setFont(GameMain.font);

            // Metrics are taken once and reused on every later call.
            if (0 == StageManager.lineHeight) {
                StageManager.lineHeight = GameMain.lineHeight;
                StageManager.charWidth = GameMain.charWidth;
                // Centres two lines vertically; for example, boxHeight 60, line height 16 and
                // spacing 1 give (60 - 33) / 2 = 13.
                StageManager.textOffsetY = (boxHeight - ((StageManager.lineHeight + StageManager.lineSpacing) * 2 - StageManager.lineSpacing)) / 2;
                Log.log("strShowOffsetY = " + StageManager.textOffsetY);
            }

            // 上方边框
            Frame bg = bgBorder;
            int borderH = 0;
            if (null != bg) {
                // The border sits above y and is only drawn once the box is fully open.
                toY -= bg.height;

                if (StageManager.slotY == boxHeight)
                    bg.draw(g, toX, toY, 0, -1, 0, 0);
                borderH = bg.height;
            }

            // 方形背景（中间填充）
            bg = bgCenter;
            // The extra tile covers any remainder; the clip of height slotY reveals the box as it
            // grows.
            int gridW = boxWidth / bg.width + 1,
                gridH = boxHeight / bg.height + 1;
            // The caller's clip is saved here and restored at the end.
            int[] prevClip = { g.getClipX( ), g.getClipY( ), g.getClipWidth( ), g.getClipHeight( ) };
            g.setClip(toX, toY + borderH, boxWidth, StageManager.slotY);

            Image img = bg.image;
            for (int i = 0;
                i < gridH;
                i++)
            for (int j = 0;
                j < gridW;
                j++)
                g.drawImage(img,
                            toX + j * bg.width, toY + borderH + i * bg.height,
                            0);

            // 名字图标
            Frame icon = null;
            if (null != (icon =
                ResourceCache.loadImageResource(stageNameId, false))) {
                g.drawImage(icon.image, toX, toY + borderH, 0);
                // The name text is drawn centred on the plate only for resource 304.
                if (stageNameId == 304 && null != stageName) {
                    g.drawChars(stageName, 0, stageName.length, toX + icon.width / 2, toY + borderH + 1, Graphics.TOP | Graphics.HCENTER);
                }
            }

            // 文字高亮框：边框
            // 上下边界
                g.setColor(0x00aeff);
                // The blue lines sit one pixel inside the black outer edges, at the top and bottom
                // of the revealed height.
                g.drawLine(toX,
                           toY + borderH + 1, toX + boxWidth, toY + borderH + 1);
                g.drawLine(toX,
                           toY + borderH + StageManager.slotY - 1 - 1, toX + boxWidth, toY + borderH + StageManager.slotY - 1 - 1);
                // 最外层黑边
                g.setColor(0);
                g.drawLine(toX,
                           toY + borderH, toX + boxWidth, toY + borderH);
                g.drawLine(toX,
                           toY + borderH + StageManager.slotY - 1, toX + boxWidth, toY + borderH + StageManager.slotY - 1);

            // 台词信息
            if (StageManager.slotY == boxHeight) {
                // The text is pushed down by half the icon's height and by textOffsetY.
                final int[] lastCharSlot =
                    Hud.drawTextLayout(
                                              g,
                                              desc,
                                              StageManager.textPos,
                                              StageManager.textPos +
                                              StageManager.visibleCount,
                                              StageManager.charWidth,
                                              StageManager.lineHeight,
                                              StageManager.lineSpacing,
                                              0,
                                              toX + StageManager.halfCharWidth,
                                              toY + borderH + (null != icon ? icon.height / 2 : 0) + StageManager.textOffsetY,
                                              boxWidth - StageManager.halfCharWidth,
                                              (StageManager.current).bounds[(StageManager.current).counter]
                                              );

                // Same pending-character or timer choice as in paintCursor, with the timer at the
                // box's top-right corner.
                if ((StageManager.visibleCount < StageManager.maxChars) &&
                    (StageManager.textPos + StageManager.visibleCount < desc.length( )))
                    Hud.drawClippedChar(g,
                            desc.charAt(StageManager.textPos + StageManager.visibleCount),
                            lastCharSlot[0],
                            lastCharSlot[1]);
                else
                    Hud.drawTimer(g,
                                         5,
                                         x + boxWidth - 25,
                                         y + 2);

            }

            // 恢复裁剪区
            g.setClip(
                prevClip[0],
                prevClip[1],
                prevClip[2],
                prevClip[3]);
    }
}
