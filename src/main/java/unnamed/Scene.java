/*
 * Holds one loaded scene and drives scene transitions. switchState stores the target in nextState
 * and either runs runLoadStep steps 1 to 4 at once or hands off to a loading game state. Those
 * steps load the scene into the static current, attach or reuse the map shared through
 * GameMain.currentMap, replay the commands array against the character registries, then call
 * update once. Each frame, update advances the scene's events and reports whether any are still
 * pending or running. render draws the backdrop for the current state plus running events, and
 * runScript interprets the script array to leave the scene.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 场景类
 * 负责管理场景渲染、状态切换、加载流程等
 */
public final class Scene {
    public long startTime = 0L;
    public int screenWidth = 320;
    public int screenHeight = 240;
    public int frameLimit = 160000;
    public int frameDelay = 120000;
    public int offsetX = 0;
    public int offsetY = 0;

    /** 场景状态 */
    public short state;
    public int tickCount = 0;
    public int pendingCount = 0;
    public int retryCount = 0;
    public int loopCount = 0;
    public int scrollX = 0;
    public int scrollY = 0;
    public boolean showHint;
    public String skipLabel = "跳过";
    /**
     * While non-null and Hud reports it still animating, update keeps reporting the scene as busy;
     * clear resets it to null.
     */
    public static String pendingText;
    /** 下一个场景状态 */
    public static short nextState;
    /** 地图ID */
    public short mapId;
    /** 场景事件列表 */
    public GameData.SceneEvent[] events = null;

    /** 战斗地图 */
    public Battle map = null;
    /** 命令数据 */
    public short[] commands = null;
    /** 脚本数据 */
    public short[] script = null;

    public boolean clearBackground = false;
    public int backgroundColor = 0;

    /** 游戏模式 */
    public static int mode;
    /** 当前场景 */
    public static Scene current;

    /**
     * 切换场景状态
     * @param sceneState 目标场景状态ID
     * @param fullReset true=立即同步加载 false=进入加载状态分步加载
     */
    public static final void switchState(short sceneState, boolean fullReset) {
        // Resets game state before anything is loaded, then stores the target so that step 1 of
        // runLoadStep can load it.
        GameMain.resetToState(GameMain.gameState);
        nextState = sceneState;
        if (fullReset) {
            // Starts at step 1 and loops until a step returns true; only step 4 and unknown steps
            // return true, so steps 1 to 4 run in order within this call.
            int step = 1;
            while (!runLoadStep(step)) step++;
            GameMain.gameState = 6;
        } else {
            // Deferred path: sets game state 10 with its frame counter at 0, queues 6 as the state
            // to enter afterwards, and refreshes the loading text for that screen.
            GameMain.stateFrame = 0;
            GameMain.nextGameState = 6;
            GameMain.gameState = 10;
            GameMain.instance.reloadLoadingText();
        }
    }

    /** 切换场景状态(经加载状态) */
    public static final void changeState(short sceneState) {
        switchState(sceneState, false);
    }

    /**
     * 执行加载步骤
     * @param step 步骤编号
     * @return true=加载完成
     */
    public static final boolean runLoadStep(int step) {
        // Steps must run in order from 1 to 4, since each reads the static current set by step 1;
        // step 0 does nothing, and any step above 4 reports completion.
        switch (step) {
        case 0:
            return false;

        case 1:
            try {
                current = GameData.loadAnime(nextState);
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

        case 2:
            // A mapId of -1 means the scene has no map, so current.map stays null and render falls
            // back to clearBackground or draws no backdrop.
            if (current.mapId != -1) {
                // Three cases: no shared map yet (build one), the same map id as the shared one
                // (reuse it), or a different id (release the old map and build a new one).
                // Building a new map also empties both character registries and zeroes the camera.
                if (GameMain.currentMap == null) {
                    GameMain.currentMap = current.map = new Battle(Asset.getScene(current.mapId), current.mapId);
                    GameMain.charactersById.clear();
                    GameMain.charactersByPos.clear();
                    GameMain.cameraY = 0;
                    GameMain.cameraX = 0;
                } else if (GameMain.currentMap.mapId == current.mapId) {
                    // Puts the reused map's tileset back into ResourceCache under its id before
                    // the map is handed to the new scene.
                    ResourceCache.cache.put(new Integer(GameMain.currentMap.canvas.layer.tileset.id),
                            GameMain.currentMap.canvas.layer.tileset);
                    current.map = GameMain.currentMap;
                    Log.log("地图没有变化！！！！！！！");
                } else {
                    GameMain.cameraY = 0;
                    GameMain.cameraX = 0;
                    // The old map's canvas and board are released and the reference dropped before
                    // the collector is requested, so its memory can be reclaimed before the new
                    // map is built.
                    GameMain.currentMap.canvas.release();
                    GameMain.currentMap.board.clear();
                    GameMain.currentMap = null;
                    System.gc();
                    GameMain.currentMap = current.map = new Battle(Asset.getScene(current.mapId), current.mapId);
                    GameMain.charactersById.clear();
                    GameMain.charactersByPos.clear();
                }
            }
            return false;

        case 3:
            // Interprets commands as a flat opcode stream where each opcode consumes a fixed
            // number of shorts: 1 takes 6, 5 and 7 take 4 (7 is skipped), 2, 6 and 8 take 2, and
            // 3, 4 and unknown codes take 1. Example: [1,a,b,c,d,e,8,1] places one character, then
            // turns the skip hint on.
            int i = 0;
            do {
                if (i >= current.commands.length)
                    break;
                switch (current.commands[i]) {
                case 1: // '\001'
                    // Argument order differs from storage order: the value at i+3 is passed after
                    // those at i+4 and i+5 and the constant 0.
                    GameMain.placeCharacter(current.commands[i + 1], current.commands[i + 2],
                            current.commands[i + 4], current.commands[i + 5], 0,
                            current.commands[i + 3], current.map);
                    i += 6;
                    break;

                case 2: // '\002'
                    GameMain.removeCharacter(current.commands[i + 1]);
                    i += 2;
                    break;

                case 3: // '\003'
                    Log.log("clear");
                    if (GameMain.mainCharacters != null) {
                        Role obj;
                        // Opcode 3 removes each character listed in mainCharacters by id; opcode 4
                        // below removes all characters instead.
                        for (int j = 0; j < GameMain.mainCharacters.size(); j++)
                            GameMain.removeCharacter((obj = (Role) GameMain.mainCharacters.elementAt(j)).id);

                    }
                    i++;
                    break;

                case 4: // '\004'
                    GameMain.removeAllCharacters();
                    i++;
                    break;

                case 5: // '\005'
                    Role obj1;
                    // Opcode 5 sets a character's direction from the third value and plays the
                    // animation given by the second; an unknown id is ignored but still consumes 4
                    // shorts.
                    if ((obj1 = GameMain.findCharacter(current.commands[i + 1])) != null) {
                        obj1.direction = current.commands[i + 3];
                        obj1.sprite.play(current.commands[i + 2], -1);
                    }
                    i += 4;
                    break;

                case 6: // '\006'
                    GameMain.applyTheme(current.commands[i + 1]);
                    // The mode is kept after applying the theme; mode 2 suppresses Hud resource
                    // setup in step 4 and falling items in render.
                    mode = current.commands[i + 1];
                    i += 2;
                    break;

                case 7: // '\007'
                    i += 4;
                    break;

                case 8: // '\b'
                    // Nonzero shows the skip label in render and enables the skip key tested in
                    // update.
                    current.showHint = current.commands[i + 1] != 0;
                    i += 2;
                    break;

                default:
                    i++;
                    break;
                }
            } while (true);
            return false;

        case 4:
            // Final step: sets up Hud resources only when auto start is on and mode is not 2, then
            // runs one update of the new scene before reporting completion.
            if (GameMain.autoStart && mode != 2)
                Hud.initResources();
            current.update();
            return true;

        default:
            return true;
        }
    }

    /**
     * Drops the current scene, restores the 320 by 240 screen size and clears pendingText.
     */
    public static final void clear() {
        current = null;
        GameMain.screenWidth = 320;
        GameMain.screenHeight = 240;
        pendingText = null;
    }

    /**
     * Runs the script as an opcode stream: 3 and 5 take 3 shorts, 1 takes 4, 2 and 4 take 2, and 0
     * and 6 take 1; any other value stops interpretation immediately.
     */
    public final void runScript() {
        int j;
        if (script == null)
            return;
        j = 0;
        // Set by opcode 6, this only affects opcode 4 loadMap calls later in the same run.
        boolean flag = false;
        while (j < script.length) {
            TextData obj= null;
            switch (script[j]) {
            case 3: // '\003'
                GameMain.enterStage(script[j + 1], script[j + 2]);
                j += 3;
                break;

            case 4: // '\004'
                GameMain.loadMap(script[j + 1], flag);
                j += 2;
                break;

            case 2: // '\002'
                // Opcode 2 queues a deferred change to another scene through the loading state.
                changeState(script[j + 1]);
                j += 2;
                break;

            case 1: // '\001'
                // Opcode 1 sets a stage state and keeps the returned text's current name as the
                // pending title, or null when no text comes back.
                obj = StageManager.setStageState(script[j + 1], script[j + 2], script[j + 3]);
                if (obj != null)
                    GameMain.instance.pendingTitle = obj.names[obj.counter];
                else
                    GameMain.instance.pendingTitle = null;
                j += 4;
                break;

            case 6: // '\006'
                flag = true;
                j++;
                break;

            case 5: // '\005'
                GameMain.openWorldMap();
                // Script values here are 1-based node numbers: a value of 3 selects nodes[2] and
                // sets the flag at index script[j+2] on it.
                LevelMap.currentNode = script[j + 1] - 1;
                LevelMap.nodes[script[j + 1] - 1].flags[script[j + 2]] = true;
                j += 3;
                break;

            case 0: // '\0'
                GameCanvas.clearPressedKeys();
                // Opcode 0 clears pressed keys, shows an extra menu only when the next scene state
                // is 70, then opens the start menu.
                if (nextState == 70)
                    GameMain.showMenuList(new String[]{"感谢您对游戏的支持，\n更多游戏和资讯尽在\nPlayhub官网games.example！\n" }, new String[]{
                                    "点击登录\n", "#http://games.example/portal", "返回", "" }, new int[]{ 2,
                                    4 }, false);
                GameMain.initStartMenu();
                j++;
                break;

            default:
                return;
            }
        }
    }

    public final boolean update() {
        // States 4 and 2 only drive dialogs and always report true; every other state falls
        // through to event processing.
        switch (state) {
        case 4: // '\004'
            // State 4 feeds the dialog queue while it has entries, stays 4 while script UI screens
            // are stacked, opens the start menu when a charge is available, and otherwise drops to
            // state 0.
            GameMain.handleSmsReply(1, "#chargepoint");
            if (GameMain.dialogs.queue != null && GameMain.dialogs.queue.size() != 0)
                GameMain.dialogs.update(GameMain.instance);
            else if (GameMain.dialogs.queue.size() != 0
                    || !ScriptUiManager.getInstance().screenStack.isEmpty())
                state = 4;
            else if (GameMain.hasAvailableCharge())
                GameMain.initStartMenu();
            else
                state = 0;
            return true;

        case 2: // '\002'
            // State 2 shows queued dialogs, then moves to state 1 if a stage is active or to state
            // 0 if not.
            if (GameMain.dialogs.queue != null && GameMain.dialogs.queue.size() != 0)
                GameMain.dialogs.update(GameMain.instance);
            else if (StageManager.current != null)
                state = 1;
            else
                state = 0;
            return true;
        }
        boolean flag = false;
        // Events in state 0 wait until isSatisfied and then start, and events in state 1 update
        // each frame; any event in either state keeps the result true, so it becomes false only
        // once every event has left both states.
        if (events != null) {
            for (int i = 0; i < events.length; i++)
                if (events[i].state == 0) {
                    if (events[i].isSatisfied())
                        events[i].start();
                    flag = true;
                } else if (events[i].state == 1) {
                    events[i].update();
                    flag = true;
                }

        }
        if (pendingText != null && Hud.isAnimating(pendingText))
            flag = true;
        // With the hint shown, tapping the key finishes every event and discards the array,
        // returning false so the scene counts as done; without events it still returns false.
        if (showHint && GameCanvas.isKeyTapped(0x40000)) {
            if (events != null) {
                for (int j = 0; j < events.length; j++)
                    events[j].finish();

                events = null;
                return false;
            }
            return false;
        }
        return flag;

    }

    public final void render(Graphics g) {
        // States 0, 1, 2 and 4 draw the same backdrop: a solid fill when clearBackground is set,
        // otherwise the map at the camera position divided by 1000 plus the move delta, so a
        // cameraX of 5000 draws at 5 pixels. State 1 adds the stage text box at y 170, states 2
        // and 4 add dialogs, and state 3 draws a black screen with the stage cursor.
        switch (state) {
        case 1: // '\001'
            if (clearBackground) {
                g.setColor(backgroundColor);
                g.fillRect(0, 0, 320, 240);
            } else if (map != null) {
                map.draw(g, GameMain.cameraX / 1000 + GameMain.moveDx, GameMain.cameraY / 1000 + GameMain.moveDy);
                if (GameMain.autoStart && mode != 2)
                    Hud.drawFallingItems(g);
            }
            StageManager.paintText(g, 0, 170, 320, 70, Asset.getSprite(338));
            break;

        case 0: // '\0'
            if (clearBackground) {
                g.setColor(backgroundColor);
                g.fillRect(0, 0, 320, 240);
            } else if (map != null) {
                map.draw(g, GameMain.cameraX / 1000 + GameMain.moveDx,
                        GameMain.cameraY / 1000 + GameMain.moveDy);
                if (GameMain.autoStart && mode != 2)
                    Hud.drawFallingItems(g);
            }
            break;

        case 2: // '\002'
        case 4: // '\004'
            if (clearBackground) {
                g.setColor(backgroundColor);
                g.fillRect(0, 0, 320, 240);
            } else if (map != null) {
                map.draw(g, GameMain.cameraX / 1000 + GameMain.moveDx, GameMain.cameraY / 1000 + GameMain.moveDy);
                if (GameMain.autoStart && mode != 2)
                    Hud.drawFallingItems(g);
            }
            GameMain.dialogs.paint(g, 0, 0);
            break;

        case 3: // '\003'
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            StageManager.paintCursor(g, 320, 0);
            break;
        }
        // Running events are drawn over the state's backdrop, and the skip label goes over those.
        if (events != null)
            for (int i = 0; i < events.length; i++)
                if (events[i].state == 1)
                    events[i].draw(g);

        // The label is right-aligned in the bottom-right corner: with charWidth 12 and a
        // two-character label it starts at x 296 and at y 240 minus lineHeight.
        if (showHint)
            Hud.drawOutlinedText(g, skipLabel, 0, skipLabel.length(), GameMain.charWidth, GameMain.lineHeight, 0,
                    0xffffff, 255, 320 - GameMain.charWidth * skipLabel.length(), 240 - GameMain.lineHeight, 320, null);
    }

    /**
     * Linear search returning the first event with a matching id, or null when there are no events
     * or none match.
     */
    public final GameData.SceneEvent findEvent(short eventId) {
        if (events != null) {
            for (int i = 0; i < events.length; i++)
                if (events[i].id == eventId)
                    return events[i];
            return null;

        } else {
            return null;
        }
    }
}
