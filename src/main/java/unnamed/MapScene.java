/*
 * Runs one walkable map scene. loadStep builds it in five steps: scene data, tile map, NPCs, exit
 * markers and treasure boxes, then the hero. After that, update() and paint() branch on the same
 * state value each frame. In state 2 the hero walks, talks or pushes, and standing on a trigger
 * region runs its script. Scripts switch to text (3/8), dialog or menu (4–6), scripted walks (7)
 * or the charge prompt (9), and each of these falls back to 2 once its dialog queue and stage text
 * are used up. Characters are looked up through GameMain's position table, which this class shares
 * as npcTable. save and load write and read the same field order, and load replays the loading
 * steps around the character data.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 地图场景主类。
 * <p>管理地图场景的状态机、NPC 的加载与移动、玩家移动与交互、触发区域的脚本事件，
 * 以及地图标题和出口名称（通向标签）的显示。</p>
 * <p>场景状态保存在 {@link #state} 字段中。</p>
 */
public final class MapScene {
    /** True while a scene is restored from a save; pushable NPCs are then read from the save instead of spawned. */
    public static boolean loading = false;
    /** Current scene state. */
    public short state = 0;
    /** The tile map of this scene. */
    public Battle map;
    /** The player-controlled hero character. */
    public Role hero;
    /** The character the hero last interacted with. */
    public Role targetNpc;

    /**
     * Named NPCs spawned in loading step 2, excluding pushable ones; paintNames walks this array,
     * so it needs step 2 to have run first.
     */
    private Role[] actors = null;

    /** Scene definition data (exits, triggers, NPC spawns, title). */
    public MapData mapInfo;
    /**
     * Scene id given to the constructor; loadStep(0) loads the scene data by it, and addGridMarker
     * compares quest map indices against it, while the tile map itself is keyed by mapInfo.height.
     */
    public short mapId;

    /** Destination names of the scene's exits. */
    public static String[] placeNames;
    /** All loaded characters keyed by their encoded position in the scene map. */
    private Hashtable npcTable;
    /** List of NPCs currently undergoing a scripted movement sequence. */
    private Vector pendingNpcs;
    /** Per moving NPC: whether it is removed once it arrives. */
    private Vector pendingSilent;
    /** Per moving NPC: the facing it takes after arriving. */
    private Vector pendingValues;

    /** Pushable NPCs hit by a pushed NPC; removed once their death animation is over. */
    private Vector extraNpcs;
    /** Spawn tile for scripted NPCs that are not on the map yet. */
    private short[] targetPos;
    /** Set when a script or event has taken over; suppresses input handling for the frame. */
    private boolean moved = true;
    /** Pushable NPCs of this scene (ids 31488–31999); saved together with the scene. */
    private Vector followers;

    /** Animated icon drawn while the shop is enabled. */
    private Sprite effect;

    /** NPCs marked by quests. */
    public Vector highlightNpcs;
    /**
     * Short indices into mapInfo.extra and mapInfo.collision; paintMarkers turns each index into
     * the exit's tile position.
     */
    public Vector highlightGrids;

    /**
     * Created lazily by addHighlight and shared by all highlighted NPCs, so one animation frame is
     * drawn at every marked position.
     */
    public Sprite npcMarker;
    /**
     * Created lazily by addGridMarker; like npcMarker, it is advanced once per painted frame and
     * drawn once per grid index.
     */
    public Sprite gridMarker;

    /** Text of the sliding route label; null while no label is shown. */
    public String routeText = null;

    /**
     * Left edge of the label box, centred on the 320-pixel screen width.
     */
    private int boxX = 0;
    /**
     * Vertical position the label slides in from and back out to.
     */
    private int startY = 0;
    /**
     * Vertical position the label rests at during phase 2.
     */
    private int targetY = 0;
    /**
     * Text width plus 10 pixels of padding, as measured by Hud.measureText.
     */
    private int boxWidth = 0;
    /**
     * Text height plus 4 pixels of padding.
     */
    private int boxHeight = 0;
    /**
     * Current paint position of the label, fed to paintLabel every frame while in state 2.
     */
    private int drawX = 0;
    /**
     * Animated vertical paint position, updated by updateLabel in phases 1 and 3.
     */
    private int drawY = 0;
    /**
     * Label animation phase: 0 before any label, 1 slide in, 2 rest, 3 slide out; hideLabel leaves
     * it at 3.
     */
    private int phase = 0;
    /**
     * True for exit labels, which rest until the hero walks away; false for the scene title, which
     * leaves after 3 seconds.
     */
    private boolean labelVisible = false;
    /**
     * System time at which the current phase began; both slides and the 3-second rest measure from
     * it.
     */
    private long phaseStart = 0L;
    /**
     * True while a label is painted; it blocks showRouteLabel from building a new exit label until
     * hideLabel clears it.
     */
    private boolean labelShown = false;

    /**
     * Shares GameMain.charactersByPos as npcTable, so removals and lookups made here act on the
     * same table GameMain maintains; the scene starts in live state 2.
     */
    public MapScene(short id) {
        mapId = id;
        npcTable = GameMain.charactersByPos;
        state = 2;
    }

    /** Runs one loading step of the scene (0–4); returns true once loading is finished. */
    public final boolean loadStep(int step) throws IOException {
        // Each step does part of the loading; steps 0 to 3 return false so the caller moves on,
        // step 4 and anything above return true.
        switch (step) {
            case 0:
                // placeNames gets one slot per exit, but only exits that have collision tiles get
                // a name; getPlaceName loads the destination scene's data for each one, then
                // memory is freed.
                mapInfo = GameData.loadSceneData(mapId);
                placeNames = null;
                placeNames = new String[mapInfo.collision.length];
                for (int i = 0; i < mapInfo.collision.length; i++) {
                    if (mapInfo.collision[i] != null) {
                        placeNames[i] = getPlaceName(mapInfo.flags[i]);
                    }
                }
                GameMain.freeMemory();
                break;
            case 1:
                // When the new scene uses the same tile map, the map object and camera are kept
                // and only its board objects are dropped. Otherwise a new map is built, and the
                // camera is set to 1000, which paint divides by 1000 to get pixel 1.
                if (GameMain.currentMap != null && GameMain.currentMap.mapId == mapInfo.height) { /* Same map as before — reuse it */
                    map = GameMain.currentMap;
                    map.board.objects.clear();
                    break;
                }
                map = GameMain.currentMap = new Battle(Asset.getScene(mapInfo.height), mapInfo.height);
                GameMain.cameraX = 1000;
                GameMain.cameraY = 1000;
                Log.log(new StringBuffer().append("地图ID = ").append(mapInfo.height).toString());
                break;
            case 2:
                {
                    // rowIndex holds four shorts per NPC: id, tile x, tile y and facing. For
                    // example, a length of 8 spawns two NPCs, and ids that loadCharacter cannot
                    // resolve are skipped.
                    Vector spawned = new Vector();
                    for (int i = 0; i < mapInfo.rowIndex.length; i += 4) {
                        Role npc;
                        if ((npc = GameMain.loadCharacter(mapInfo.rowIndex[i])) != null) {
                            Role.setPosition(npc, mapInfo.rowIndex[i + 1], mapInfo.rowIndex[i + 2], 0, mapInfo.rowIndex[i + 3]);
                            Role.updateScreenPos(npc, map);
                            Log.log(new StringBuffer().append("npc加入 ：").append(npc.id).toString());
                            if (npc.id >= 31488 && npc.id <= 31999) { /* Pushable NPC — restored from the save while loading */
                                // While a save is being loaded, pushable NPCs are left out
                                // entirely, because load() reads them with their saved positions
                                // after step 4; otherwise they become followers.
                                if (!loading) {
                                    if (followers == null) {
                                        followers = new Vector();
                                    }
                                    followers.addElement(npc);
                                    GameMain.registerCharacter(npc, true);
                                }
                            } else {
                                GameMain.registerCharacter(npc, true);
                                spawned.addElement(npc);
                            }
                        }
                    }
                    // Only non-pushable NPCs reach this array, so pushable ones never get a name
                    // tag in paintNames.
                    actors = new Role[spawned.size()];
                    for (int i = 0; i < actors.length; i++) {
                        Role npc = (Role) spawned.elementAt(i);
                        actors[i] = npc;
                    }
                    break;
                }
            case 3:
                {
                    // Adds a map marker for each exit that has both a marker tile and collision
                    // tiles. When the exit has more than one tile (more than one x,y pair), the
                    // marker is moved down half a tile; paintMarkers applies the same offset.
                    for (int i = 0; i < mapInfo.extra.length; i++) {
                        if (mapInfo.extra[i] != null && mapInfo.collision[i] != null) {
                            map.board.addMarker(new NodeMarker((byte) 6, map.board.tileIndex(mapInfo.extra[i][0], mapInfo.extra[i][1]),
                                    (short) map.board.tileToPixelX(mapInfo.extra[i][0], mapInfo.extra[i][1]),
                                    (short) (map.board.tileToPixelY(mapInfo.extra[i][0], mapInfo.extra[i][1]) + (mapInfo.collision[i].length > 2 ? map.board.halfTileHeight : 0)),
                                    (short) 425, (short) 0, (short) 0, (short) 0, (short) 1));
                        }
                    }
                    SpriteObject[] objects;
                    // Boxes are loaded by mapInfo.width, the same value save writes as the scene
                    // id. A box whose id is already in unlockedItemIds is marked flipped (opened)
                    // before it is positioned and registered.
                    GameMain.treasureBoxes = objects = GameData.loadBoxData((short) (mapInfo.width | 0));
                    if (objects != null) {
                        for (int i = 0; i < objects.length; i++) {
                            if (GameMain.unlockedItemIds.contains(new Short(objects[i].id))) {
                                objects[i].flipped = true;
                            }
                            Role.setPosition(objects[i], objects[i].spawn[1], objects[i].spawn[2], objects[i].flipped ? 2 : 0, objects[i].spawn[0]);
                            Role.updateScreenPos(objects[i], map);
                            GameMain.registerCharacter(objects[i], true);
                        }
                    }
                    // Looped animation for the shop icon; update() advances it every live frame,
                    // and paint draws it only while the shop is enabled.
                    effect = new Sprite(71, 0, 0);
                    effect.play(0, -1);
                    break;
                }
            case 4:
                // The first party member becomes the hero. Its entry is removed from the position
                // table that path planning and facing lookups treat as occupied, and any old path
                // is dropped so update() does not walk it.
                if (GameMain.partyRoster.size() > 0) {
                    hero = (Role) GameMain.partyRoster.elementAt(0);
                    Role.updateScreenPos(hero, map);
                    GameMain.registerCharacter(hero, true);
                    npcTable.remove(new Short(hero.getId()));
                    refreshNpc(hero);
                    hero.moveTiles = null;
                }
                // A pending title is shown as a dialog and the scene starts in state 4, so the
                // dialog runs before live play.
                if (GameMain.instance.pendingTitle != null) {
                    GameMain.dialogs.showDialog((short) -1, (short) 0, (short) 0, (short) 0, GameMain.instance.pendingTitle, 0, (byte) 0, (byte) -1, null);
                    state = 4;
                    GameMain.instance.pendingTitle = null;
                }
                GameMain.applyTheme(mapInfo.id);
                // Same condition as in paint: falling HUD items are set up and drawn only when
                // autoStart is set and the scene id is not 2.
                if (GameMain.autoStart && mapInfo.id != 2) {
                    Hud.initResources();
                }
                if (GameMain.musicOn) {
                    GameMain.audioPlayer.reset();
                    GameMain.audioPlayer.play(0, 4);
                    GameMain.audioPlayer.start();
                }
                // Quest markers are rebuilt for this scene, and the contextual button is set for
                // whatever the hero faces on arrival.
                clearHighlights();
                updateMode();
                return true;
            default:
                return true;
        }
        return false;
    }

    private MapScene() {}

    /** Serializes scene state (scene id, character lists, pushable NPCs) to a byte stream. */
    public final void save(DataOutputStream stream) throws IOException {
        // Write order: scene id, the four character lists, then the follower count with four
        // shorts per follower (id, x, y, facing); load reads them in exactly this order.
        stream.writeShort(mapInfo.width);
        Log.log(new StringBuffer().append("save roam id = ").append(mapInfo.width).toString());
        GameMain.writeCharacters(stream, GameMain.partyRoster);
        GameMain.writeCharacters(stream, GameMain.mainCharacters);
        GameMain.writeCharacters(stream, GameMain.summons);
        GameMain.writeCharacters(stream, GameMain.enemies);
        // For example, two followers write a count of 2 followed by 8 shorts; with no follower
        // list only a count of 0 is written.
        if (followers != null) {
            stream.writeShort(followers.size());
            for (int i = 0; i < followers.size(); i++) {
                Role role = (Role) followers.elementAt(i);
                stream.writeShort(role.id);
                stream.writeShort(role.tileX);
                stream.writeShort(role.tileY);
                stream.writeShort(role.direction);
            }
            return;
        }
        stream.writeShort(0);
    }

    /** Restores scene state from a byte stream. Static because the target instance may not exist yet (save loading). */
    public static final void load(DataInputStream stream) throws IOException {
        // The loading flag makes step 2 skip pushable NPCs. Steps 0 to 3 run first, then the party
        // list is read and its members are removed from the scene's registry before the other
        // three lists. Step 4 comes last so the hero is taken from the restored party.
        GameMain.setChargeRange((byte) 0, (byte) 0);
        loading = true;
        short mapId = stream.readShort();
        GameMain.instance.mapScene = new MapScene(mapId);
        GameMain.instance.mapScene.loadStep(0);
        GameMain.instance.mapScene.loadStep(1);
        GameMain.instance.mapScene.loadStep(2);
        GameMain.instance.mapScene.loadStep(3);
        GameMain.readCharacters(stream, false);
        for (int i = 0; i < GameMain.partyRoster.size(); i++) {
            GameMain.removeCharacter(((Role) GameMain.partyRoster.elementAt(i)).id);
        }
        GameMain.readCharacters(stream, true);
        GameMain.readCharacters(stream, true);
        GameMain.readCharacters(stream, true);
        MapScene scene = GameMain.instance.mapScene;
        scene.loadStep(4);
        if (GameMain.instance.mapScene.followers == null) {
            GameMain.instance.mapScene.followers = new Vector();
        }
        // Each saved follower is rebuilt from id, x, y and facing, placed on the current map and
        // registered.
        short followerCount = stream.readShort();
        for (int i = 0; i < followerCount; i++) {
            Role extraRole;
            if ((extraRole = GameMain.loadCharacter(stream.readShort())) != null) {
                Role.setPosition(extraRole, stream.readShort(), stream.readShort(), 0, stream.readShort());
                Role.updateScreenPos(extraRole, GameMain.currentMap);
                GameMain.instance.mapScene.followers.addElement(extraRole);
                GameMain.registerCharacter(extraRole, true);
            }
        }
        // Sets the hero's idle sequence from its facing (direction / 2, as in update); the flag is
        // cleared only after every follower is restored.
        GameMain.instance.mapScene.hero.sprite.play(0 + GameMain.instance.mapScene.hero.direction / 2, -1);
        loading = false;
    }

    /** Clears all NPC/grid highlights and lets every quest mark its targets again. */
    public final void clearHighlights() {
        // The vectors are emptied rather than nulled, then every quest gets this scene to mark its
        // targets again, so stale marks never survive a quest change.
        if (highlightNpcs != null) {
            highlightNpcs.removeAllElements();
        }
        if (highlightGrids != null) {
            highlightGrids.removeAllElements();
        }
        for (int i = 0; i < QuestManager.quests.length; i++) {
            QuestManager.quests[i].markTargets(this);
        }
    }

    /** Adds an NPC highlight marker. No-op if the character cannot be found. */
    public final void addHighlight(short npcId) {
        // Characters that findCharacter cannot find are ignored, and contains keeps a character
        // from being marked twice.
        if (npcMarker == null) {
            npcMarker = new Sprite(91, 0, 0);
            npcMarker.play(0, -1);
        }
        Role npc;
        if ((npc = GameMain.findCharacter(npcId)) != null) {
            if (highlightNpcs == null) {
                highlightNpcs = new Vector();
            }
            if (!highlightNpcs.contains(npc)) {
                highlightNpcs.addElement(npc);
            }
        }
    }

    /** Adds a location marker (grid highlight). Only added if {@code mapIndex} matches the current scene. */
    public final void addGridMarker(short mapIndex, short pointIndex) {
        // Marks for other scenes are dropped. Short compares by value, so addGridMarker(5, 3)
        // called twice on scene 5 stores index 3 only once.
        if (mapId == mapIndex) {
            if (gridMarker == null) {
                gridMarker = new Sprite(90, 0, 0);
                gridMarker.play(0, -1);
            }
            if (highlightGrids == null) {
                highlightGrids = new Vector();
            }
            Short Short = new Short(pointIndex);
            if (!highlightGrids.contains(Short)) {
                highlightGrids.addElement(Short);
            }
        }
    }

    /** Scrolls the camera to the given character. */
    public final void refreshNpc(Role hero) {
        // Called every frame from update state 2, so the camera keeps following the hero while it
        // walks; null is ignored.
        if (hero != null) {
            GameMain.scrollTo(hero.pixelX, hero.pixelY);
        }
    }

    /** Per-frame update; dispatches on {@link #state}. */
    public final void update() {
        // done is reused: in states 3 and 8 it carries the text-box height, and in state 7 it is a
        // flag for whether all walks have finished.
        int done;
        switch (state) {
            case 2: /* Live — main running state */
                effect.update();
                updateLabel();
                // stepPath returns true while the hero is still walking a path. Only once it stops
                // are triggers, labels and input handled, so a walk is never interrupted halfway
                // between tiles.
                if (!Role.stepPath(hero, hero.moveTiles, map, 2)) {
                    // Reset each frame; runScript and runEvents set it when they take over, which
                    // skips input for that frame.
                    moved = false;
                    int regionIdx;
                    if ((regionIdx = findCurrentIndex()) != -1) {
                        runScript(regionIdx);
                    }
                    showRouteLabel();
                    // Idle sequence from the facing; for example direction 3 plays sequence 1,
                    // while a blocked step in handleInput shows sequence 2 + 1 = 3.
                    hero.sprite.play(0 + hero.direction / 2, -1);
                    if (!moved) {
                        handleInput();
                        // Only the first tapped key in this chain is handled each frame. The shop
                        // key enters state 5 whether it opens the shop or shows the
                        // not-yet-available message.
                        if (GameCanvas.isKeyTapped(131072)) { /* Keys open menus/panels at their button positions */
                            openMenu(0, 18, 230);
                        } else if (GameCanvas.isKeyTapped(262144)) {
                            if (GameMain.shopEnabled) {
                                GameMain.dialogs.openShop(299, 230);
                            } else {
                                GameMain.dialogs.showDialog((short) -1, (short) 0, (short) 0, (short) 0, "目前还不能使用商城功能！", 4927770, (byte) 0, (byte) 26, null);
                            }
                            state = 5;
                        } else if (GameCanvas.isKeyTapped(16)) {
                            openMenu(2, 98, 230);
                        } else if (GameCanvas.isKeyTapped(64)) {
                            openMenu(1, 123, 230);
                        } else if (GameCanvas.isKeyTapped(16384)) {
                            openMenu(3, 148, 230);
                        } else if (GameCanvas.isKeyTapped(32768)) {
                            openMenu(4, 173, 230);
                        } else if (GameCanvas.isKeyTapped(1024)) {
                            GameMain.selectedCharacter = hero;
                            openPanel(0, 198, 230);
                        } else if (GameCanvas.isKeyTapped(4096)) {
                            GameMain.selectedCharacter = hero;
                            openPanel(1, 223, 230);
                        }
                    }
                }
                refreshNpc(hero);
                return;
            case 3: /* Dialog text box */
            case 8: /* Full-screen text */
                // The text box passes 70 and full-screen text passes 0. When advanceText reports
                // true, the stage script runs, and results 2 or 3 rebuild the quest marks.
                if (StageManager.advanceText(done = state == 3 ? 70 : 0)) {
                    short v;
                    if ((v = StageManager.runScript()) == 2 || v == 3) {
                        clearHighlights();
                    }
                    // Next state by priority: pending NPC walks go to 7, queued dialogs to 4, more
                    // stage text to 8 (kind 0) or 3, and otherwise back to live play.
                    if (pendingNpcs != null && pendingNpcs.size() != 0) {
                        state = 7;
                        return;
                    }
                    if (GameMain.dialogs.queue.size() != 0) {
                        state = 4;
                        return;
                    }
                    if (StageManager.current != null) {
                        if (StageManager.current.kind == 0) {
                            StageManager.layoutText();
                            state = 8;
                            return;
                        }
                        state = 3;
                        return;
                    }
                    state = 2;
                    return;
                }
                break;
            case 4: /* Dialogs, menus and panels */
            case 5:
            case 6:
                // Called every frame in states 4 to 6 before the dialog queue is looked at.
                GameMain.handleSmsReply(0, "#buyChargeItem");
                if (GameMain.dialogs.queue != null && GameMain.dialogs.queue.size() != 0) { /* There are queued dialog entries — must process (advance) them first */
                    GameMain.dialogs.update(GameMain.instance);
                    return;
                }
                if (GameMain.dialogs.queue.size() == 0 && ScriptUiManager.getInstance().screenStack.isEmpty()) { /* Input fully exhausted and no stacked screens — return to stage/live state */
                    if (StageManager.current != null) {
                        if (StageManager.current.kind == 0) {
                            StageManager.layoutText();
                            state = 8;
                            return;
                        }
                        state = 3;
                        return;
                    }
                    state = 2;
                    return;
                }
                // Screens are still stacked, so states 5 and 6 collapse into 4 until they are
                // closed.
                state = 4;
                return;
            case 7: /* Move — script-driven NPC walks */
                // Starts as finished and is cleared as soon as any NPC is still walking.
                done = 1;
                if (pendingNpcs != null && pendingNpcs.size() != 0) {
                    for (int i = 0; i < pendingNpcs.size(); i++) {
                        Role role;
                        if (!Role.stepPath(role = (Role) pendingNpcs.elementAt(i), role.moveTiles, map, 2)) {
                            role.moveTiles = null;
                            // An arrived NPC is placed on its current tile with the facing queued
                            // by moveNpcTo.
                            short targetIdx = ((Short) pendingValues.elementAt(i)).shortValue();
                            Role.setPosition(role, (short) role.tileX, (short) role.tileY, 0, targetIdx);
                            Boolean extra;
                            if (extra = (Boolean) pendingSilent.elementAt(i)) { /* Remove the NPC once it has arrived */
                                GameMain.removeCharacter(role.id);
                            } else if ((role.id >= 31488 && role.id <= 31743) || role.id > 10) { /* Put the NPC back into the position table */
                                GameMain.charactersByPos.put(new Short(role.getId()), role);
                            }
                            // The three vectors are kept parallel, so all three lose index i, and
                            // i is stepped back so the next NPC is not skipped.
                            pendingNpcs.removeElementAt(i);
                            pendingSilent.removeElementAt(i);
                            pendingValues.removeElementAt(i--);
                            // Any arrival starts the death animation of every pushable NPC hit by
                            // a push.
                            if (extraNpcs != null && extraNpcs.size() != 0) { /* Trigger death animation on all extras */
                                for (int j = 0; j < extraNpcs.size(); j++) {
                                    Role.kill(role = (Role) extraNpcs.elementAt(j));
                                }
                            }
                        } else {
                            done = 0;
                        }
                    }
                }
                // When all walks are done, a later moveNpcTo starts with fresh vectors because
                // pendingNpcs is null.
                if (done != 0) {
                    pendingNpcs = null;
                    pendingSilent = null;
                    if (GameMain.dialogs.queue.size() != 0) {
                        state = 4;
                        return;
                    }
                    if (StageManager.current != null) {
                        if (StageManager.current.kind == 0) {
                            StageManager.layoutText();
                            state = 8;
                            return;
                        }
                        state = 3;
                        return;
                    }
                    // The state stays 7 and this check repeats each frame until every hit NPC has
                    // stopped dying and been removed from the character registry and followers;
                    // only an empty list leads back to live play.
                    if (extraNpcs != null && extraNpcs.size() != 0) { /* Check which extras finished their death animation */
                        for (int j = 0; j < extraNpcs.size(); j++) {
                            Role role;
                            if (!(role = (Role) extraNpcs.elementAt(j)).dying) { /* Death animation done — safe to remove */
                                GameMain.removeCharacter(role.id);
                                extraNpcs.removeElementAt(j);
                                followers.removeElement(role);
                                --j;
                            }
                        }
                        return;
                    }
                    state = 2;
                    return;
                }
                break;
            case 9: /* Charge prompt */
                // The charge prompt is handled like states 4 to 6. When it closes and a charge is
                // available, the hero's interrupted walk toward the first tile of moveTiles is
                // replanned and play resumes.
                GameMain.handleSmsReply(1, "#chargepoint");
                if (GameMain.dialogs.queue != null && GameMain.dialogs.queue.size() != 0) { /* There are queued dialog entries — must process (advance) them first */
                    GameMain.dialogs.update(GameMain.instance);
                    return;
                }
                if (GameMain.dialogs.queue.size() == 0 && ScriptUiManager.getInstance().screenStack.isEmpty()) {
                    if (GameMain.hasAvailableCharge()) { /* Resume the interrupted walk */
                        if (hero.moveTiles != null && hero.moveTiles.length >= 2) {
                            Role.planMoveTo(hero, map, hero.moveTiles[0], hero.moveTiles[1], npcTable);
                            moved = true;
                        }
                        state = 2;
                        return;
                    }
                    int regionIdx;
                    // Without a charge, the trigger under the hero runs again, and the state is
                    // left as that script sets it; stacked screens keep the state at 9.
                    if ((regionIdx = findCurrentIndex()) != -1) {
                        runScript(regionIdx);
                    }
                    break;
                }
                state = 9;
        }
    }

    /** Sets the spawn tile for scripted NPCs. Negative coordinates use the hero's current position. */
    public final void setTarget(short x, short y) {
        // moveNpcTo places unregistered characters at targetPos, so this must be called before
        // such a walk. If either coordinate is negative both come from the hero; for example
        // setTarget(-1, 5) uses the hero's full tile.
        if (targetPos == null) {
            targetPos = new short[2];
        }
        if (x < 0 || y < 0) {
            targetPos[0] = (short) hero.tileX;
            targetPos[1] = (short) hero.tileY;
            return;
        }
        targetPos[0] = x;
        targetPos[1] = y;
    }

    /** Moves a scripted NPC along a planned path. If {@code chase} is set the NPC is removed once it arrives. */
    public final void moveNpc(short id, short tileX, short tileY, short facing, boolean chase) {
        // Uses planned pathfinding (direct false), with negative target coordinates meaning the
        // hero's tile.
        moveNpcTo(id, tileX, tileY, facing, chase, false);
    }

    /** Moves an NPC to a tile: {@code direct} walks straight there, otherwise a path is planned. Negative coordinates mean the hero's tile. */
    public final void moveNpcTo(short id, short tileX, short tileY, short facing, boolean chase, boolean direct) {
        Role npc;
        if ((npc = GameMain.findCharacter(id)) == null) { /* NPC not on-screen? Load it on demand */
            npc = GameMain.loadCharacter(id);
        }
        if (npc != null) {
            // Characters that are not yet registered are placed at targetPos facing 0 before their
            // walk is planned.
            if (!GameMain.charactersById.containsKey(new Short(npc.id))) { /* Place NPC at spawn point and register on-screen */
                Role.setPosition(npc, targetPos[0], targetPos[1], 0, (short) 0);
                Role.updateScreenPos(npc, map);
                GameMain.registerCharacter(npc, true);
            }
            if (direct) {
                // A direct move goes straight to the tile. Otherwise planMoveSkill plans around
                // the characters in npcTable, with a limit of 32767.
                Role.planMove(npc, tileX < 0 ? (short) hero.tileX : tileX, tileY < 0 ? (short) hero.tileY : tileY);
            } else {
                Role.planMoveSkill(npc, map, tileX < 0 ? (short) hero.tileX : tileX, tileY < 0 ? (short) hero.tileY : tileY, npcTable, (short) 32767);
            }
            // The walker leaves the position table so its old tile is not treated as occupied;
            // state 7 puts it back on arrival when its id qualifies.
            GameMain.charactersByPos.remove(new Short(npc.getId()));
            if (pendingNpcs == null) {
                pendingNpcs = new Vector();
                pendingSilent = new Vector();
                pendingValues = new Vector();
            }
            // Index i in all three vectors describes the same NPC: the character, whether it is
            // removed on arrival, and its final facing.
            pendingNpcs.addElement(npc);
            pendingSilent.addElement(new Boolean(chase));
            pendingValues.addElement(new Short(facing));
        }
    }

    /** Checks the prerequisites of a trigger region; on the first unmet one runs its fallback events and returns false. */
    private boolean checkPrereq(int collIdx) {
        // Zero entries are skipped. For example, {0, 12} checks only condition 12, and if it
        // fails, event list 12 runs and the script is not executed.
        short[] cond = mapInfo.tiles[collIdx];
        for (int i = 0; i < cond.length; i++) {
            if (cond[i] != 0 && !checkConditions(cond[i])) {
                runEvents(cond[i]);
                return false;
            }
        }
        return true;
    }

    /** Executes the event list attached to an unmet prerequisite. */
    private void runEvents(short eventId) {
        // Opcode operand counts: 1 takes three, 2 takes one, 3 takes four, 4 takes two, 5 and 8
        // take none, and 6 and 7 take one. An unknown opcode ends the list; for example {2, 7, 6,
        // 3} changes state to 7 and then unlocks quest 3.
        short[] data;
        if ((data = GameData.getRoleExtra(eventId)) != null) {
            int pos = 0;
            while (true) {
                if (pos >= data.length) {
                    return;
                }
                switch (data[pos]) {
                    case 1:
                        TextData area;
                        // Only a non-null stage text switches to the text box; the operands are
                        // skipped either way.
                        if ((area = StageManager.setStageState(data[pos + 1], data[pos + 2], data[pos + 3])) != null) {
                            StageManager.current = area;
                            state = 3;
                            moved = true;
                        }
                        pos += 4;
                        continue;
                    case 2:
                        Scene.changeState(data[pos + 1]);
                        moved = true;
                        pos += 2;
                        continue;
                    case 3:
                        // The hero is positioned before enterMap so it appears on the given tile
                        // and facing in the new map.
                        Role.setPosition(GameMain.instance.mapScene.hero, data[pos + 2], data[pos + 3], 0, data[pos + 4]);
                        GameMain.enterMap(data[pos + 1]);
                        moved = true;
                        pos += 5;
                        continue;
                    case 4:
                        GameMain.enterStage(data[pos + 1], data[pos + 2]);
                        moved = true;
                        pos += 3;
                        continue;
                    case 5:
                        // Replans the hero toward the first tile of its remaining path, the same
                        // resume that state 9 performs.
                        if (hero.moveTiles != null && hero.moveTiles.length >= 2) {
                            Role.planMoveTo(hero, map, hero.moveTiles[0], hero.moveTiles[1], npcTable);
                            moved = true;
                        }
                        ++pos;
                        continue;
                    case 6:
                        QuestManager.unlockQuest(data[pos + 1]);
                        clearHighlights();
                        pos += 2;
                        continue;
                    case 7:
                        QuestManager.completeQuest(data[pos + 1]);
                        clearHighlights();
                        pos += 2;
                        continue;
                    case 8:
                        moved = true;
                        // Shows the charge cost with two buttons; state 9 then waits for the
                        // dialog to close and checks the charge.
                        StringBuffer buffer = new StringBuffer(new StringBuffer().append(GameMain.chargeCost).append("元开启全部剧情。").toString());
                        GameMain.dialogs.show(buffer.toString(), (byte) 62, new String[]{"缴费", "取消"}, new byte[]{75, 62}, 2);
                        state = 9; /* Open the charge dialog */
                        ++pos;
                        continue;
                    default:
                        return;
                }
            }
        } else {
            return;
        }
    }

    /** Evaluates a program of conditions. All must be true for it to return true. */
    private boolean checkConditions(short eventId) {
        // Condition opcodes: 0 is a one-short no-op; 1 needs a quest status, for example {1, 4, 2}
        // needs quest 4 in status 2; 2 needs an item amount; 3 needs a character at or above a
        // level, and fails if the character is missing.
        short[] data;
        if ((data = GameData.getRoleContent(eventId)) != null) {
            int pos = 0;
            while (true) {
                if (pos >= data.length) {
                    return true;
                }
                switch (data[pos]) {
                    case 0:
                        ++pos;
                        continue;
                    case 1:
                        if (!QuestManager.hasStatus(data[pos + 1], data[pos + 2])) {
                            return false;
                        }
                        pos += 3;
                        continue;
                    case 2:
                        if (!ItemEffectManager.hasAmount(data[pos + 1], data[pos + 2])) {
                            return false;
                        }
                        pos += 3;
                        continue;
                    case 3:
                        Role character;
                        if ((character = GameMain.findCharacter(data[pos + 1])) == null || character.level < data[pos + 2]) {
                            return false;
                        }
                        pos += 3;
                        continue;
                    case 4:
                        SpriteObject sceneItem;
                        // A missing object passes the check; an existing one must be opened
                        // exactly when the operand is above zero.
                        if ((sceneItem = GameMain.findNpc(data[pos + 1])) != null) { /* The object's opened state must match the expected flag */
                            boolean opened = data[pos + 2] > 0;
                            if (sceneItem.flipped != opened) {
                                return false;
                            }
                        }
                        pos += 3;
                        continue;
                    case 5:
                        // Sets the charge range and passes only when no charge is available in it.
                        GameMain.setChargeRange((byte) data[pos + 1], (byte) data[pos + 2]);
                        if (GameMain.hasAvailableCharge()) {
                            return false;
                        }
                        pos += 3;
                        continue;
                    default:
                        return false;
                }
            }
        } else { /* No conditions defined */
            return true;
        }
    }

    /** Executes the script of the trigger region the hero stands on, if its prerequisites are met. */
    private void runScript(int regionIdx) {
        // The region's script is in mapInfo.flags, the same arrays getPlaceName reads for exit
        // names. Unknown opcodes advance by one short and do not stop, unlike in runEvents.
        if (!checkPrereq(regionIdx)) {
            return;
        }
        short[] data = mapInfo.flags[regionIdx];
        int pos = 0;
        while (true) {
            if (pos >= data.length) {
                return;
            }
            switch (data[pos]) {
                case 1: /* Battle event — teleport hero, then trigger battle */
                    // The hero's position is set before enterMap, as in runEvents opcode 3; the
                    // first operand is the map id that getPlaceName also reads for type-1 exits.
                    Role.setPosition(GameMain.instance.mapScene.hero, data[pos + 2], data[pos + 3], 0, data[pos + 4]);
                    GameMain.enterMap(data[pos + 1]);
                    moved = true;
                    pos += 5;
                    continue;
                case 2: /* Set new scene state */
                    Scene.changeState(data[pos + 1]);
                    moved = true;
                    pos += 2;
                    continue;
                case 3: /* Enter the given stage */
                    GameMain.enterStage(data[pos + 1], data[pos + 2]);
                    moved = true;
                    pos += 3;
                    continue;
                case 4: /* Open the world map and unlock a node */
                    GameMain.openWorldMap();
                    // Node numbers are 1-based; for example operand 3 selects nodes[2] and sets
                    // the flag named by the second operand.
                    LevelMap.currentNode = data[pos + 1] - 1;
                    LevelMap.nodes[data[pos + 1] - 1].flags[data[pos + 2]] = true;
                    moved = true;
                    pos += 3;
                    continue;
                case 5:
                    QuestManager.completeQuest(data[pos + 1]);
                    clearHighlights();
                    pos += 2;
                    continue;
            }

            ++pos;
        }
    }

    /**
     * Returns the first region with a tile pair equal to the hero's tile, or -1. For example,
     * collision[2] = {4,7,5,7} and a hero on (5,7) gives 2.
     */
    private int findCurrentIndex() {
        for (int i = 0; i < mapInfo.collision.length; i++) {
            if (mapInfo.collision[i] != null) {
                for (int j = 0; j < mapInfo.collision[i].length; j += 2) {
                    if (hero.tileX == mapInfo.collision[i][j] && hero.tileY == mapInfo.collision[i][j + 1]) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Ends the talk with the last interacted character; update treats state 6 like 4 until the
     * dialogs are closed.
     */
    public final void finishTalk() {
        if (targetNpc != null) {
            GameMain.dialogs.endTalk(targetNpc.id);
        }
        state = 6;
    }

    /**
     * Opens a menu at the given screen position; state 5 hands the frame over to dialogs until the
     * queue and screen stack are empty.
     */
    public final void openMenu(int i, int j, int col) {
        GameMain.dialogs.openMenu(i, j, col);
        state = 5;
    }

    /**
     * Panel counterpart of openMenu, also moving to state 5.
     */
    private void openPanel(int menu, int i, int x) {
        GameMain.dialogs.openAt(menu, i, x);
        state = 5;
    }

    /**
     * A tile is free only when no character is keyed at it and the map allows a step there from
     * the hero's tile within Role.maxClimb.
     */
    private boolean isWalkable(int tileX, int tileY) {
        Short key = new Short(map.board.tileIndex(tileX, tileY));
        Role npc;
        if ((npc = (Role) npcTable.get(key)) == null && map.canStep(hero.tileX, hero.tileY, tileX, tileY, Role.maxClimb)) {
            return true;
        }
        return false;
    }

    /** Handles D-pad movement input and A-key interaction. */
    private void handleInput() {
        // Checks run in order up, down, left, right, so only one held direction counts each frame.
        // A free tile gets a one-tile path; a blocked tile only turns the hero and shows sequence
        // 2 + direction / 2.
        if (GameCanvas.isKeyDown(1)) {
            if (isWalkable(hero.tileX, hero.tileY - 1)) {
                Role.planMoveTo(hero, map, hero.tileX, hero.tileY - 1, npcTable);
            } else {
                hero.direction = 3;
                hero.sprite.setSequence(2 + hero.direction / 2, 0);
            }
            state = 2;
            moved = false;
        } else if (GameCanvas.isKeyDown(2)) {
            if (isWalkable(hero.tileX, hero.tileY + 1)) {
                Role.planMoveTo(hero, map, hero.tileX, hero.tileY + 1, npcTable);
            } else {
                hero.direction = 0;
                hero.sprite.setSequence(2 + hero.direction / 2, 0);
            }
            state = 2;
            moved = false;
        } else if (GameCanvas.isKeyDown(4)) {
            if (isWalkable(hero.tileX - 1, hero.tileY)) {
                Role.planMoveTo(hero, map, hero.tileX - 1, hero.tileY, npcTable);
            } else {
                hero.direction = 2;
                hero.sprite.setSequence(2 + hero.direction / 2, 0);
            }
            state = 2;
            moved = false;
        } else if (GameCanvas.isKeyDown(8)) {
            if (isWalkable(hero.tileX + 1, hero.tileY)) {
                Role.planMoveTo(hero, map, hero.tileX + 1, hero.tileY, npcTable);
            } else {
                hero.direction = 1;
                hero.sprite.setSequence(2 + hero.direction / 2, 0);
            }
            state = 2;
            moved = false;
        } else if (GameCanvas.isKeyTapped(65536)) {
            // The interaction key acts on the character on the faced tile, as found by
            // getFacingNpc.
            targetNpc = getFacingNpc();
            if (targetNpc != null) {
                Log.log(new StringBuffer().append("check NPC id = ").append(targetNpc.id).toString());
                if (targetNpc.id < 0) { /* Treasure chest (ID < 0) */
                    SpriteObject sceneItem;
                    if (!(sceneItem = (SpriteObject) targetNpc).flipped) { /* Not yet opened */
                        // Kind 0 opens freely and kind 1 only when charged; any other kind, or an
                        // uncharged kind 1, shows the locked-box prompt. activateNpc runs only if
                        // applyEffects reports success.
                        if (sceneItem.kind == 0 || (sceneItem.kind == 1 && GameMain.isCharged())) { /* Hand out the chest's contents */
                            if (ItemEffectManager.applyEffects(sceneItem.timeline, true, true, false)) {
                                GameMain.activateNpc(targetNpc.id);
                                if (targetNpc.id == -32767) { /* This chest also completes quests 29–31 */
                                    QuestManager.completeQuest((short) 29);
                                    QuestManager.completeQuest((short) 30);
                                    QuestManager.completeQuest((short) 31);
                                }
                            }
                        } else { /* Locked — offer to activate the feature */
                            StringBuffer buffer = new StringBuffer("宝箱紧紧锁着，需要激活偷天盗圣功能才能打开！");
                            buffer.append("是否现在激活偷天盗圣功能？");
                            // The item id is put into both the dialog parameters and
                            // GameMain.pendingItemId, and state 5 hands control to the dialog.
                            GameMain.dialogs.params.put("物品ID", new Integer(20486));
                            GameMain.pendingItemId = 20486;
                            GameMain.dialogs.showDialog((short) -1, (short) 0, (short) 0, (short) 0, buffer.toString(), 4927770, (byte) 1, (byte) 56, null);
                            state = 5;
                        }
                    } else { /* Already opened */
                        GameMain.dialogs.showDialog((short) -1, (short) 0, (short) 0, (short) 0, "打开着的宝箱", 4927770, (byte) 0, (byte) -1, null);
                    }
                    // After a box interaction, play goes back to state 2 unless a dialog was
                    // queued.
                    if (GameMain.dialogs.queue.size() != 0) {
                        state = 4;
                    } else {
                        state = 2;
                    }
                } else if (targetNpc.id >= 31488 && targetNpc.id <= 31999) {
                    if (targetNpc.id <= 31743) { /* Pushable NPC — slide it away from the hero */
                        walkNpc(Role.directionTo(hero, targetNpc.tileX, targetNpc.tileY), targetNpc);
                    }
                } else {
                    // The NPC turns to face the hero. A quest it can offer takes priority over an
                    // active quest it completes, and with neither the nearest stage text is used;
                    // the state then moves to 3.
                    Role.faceTowards(targetNpc, hero.tileX, hero.tileY);
                    targetNpc.sprite.play(targetNpc.direction / 2, -1);
                    Quest quest;
                    if ((quest = QuestManager.matchQuest(hero, targetNpc)) != null) { /* Start the quest's dialog */
                        StageManager.current = StageManager.activateByTrigger(hero, targetNpc, quest);
                        QuestManager.unlockQuest(quest.id);
                        clearHighlights();
                    } else if ((quest = QuestManager.matchActiveQuest(hero, targetNpc)) != null) {
                        StageManager.current = StageManager.activateByTrigger(hero, targetNpc, quest);
                        QuestManager.completeQuest(quest.id);
                        clearHighlights();
                    }
                    if (StageManager.current == null) {
                        StageManager.current = StageManager.activateNearest(hero, targetNpc);
                    }
                    state = 3;
                }
            }
        }
        // The contextual button is refreshed only if input left the scene in live play.
        if (state == 2) {
            updateMode();
        }
    }

    /** Picks the contextual button for whatever stands in front of the hero. */
    private void updateMode() {
        // Maps the faced character to GameMain.menuState: box 0, pushable 1, ordinary 2, and -1
        // for fixed objects or nothing.
        Role npc;
        if ((npc = this.getFacingNpc()) != null) {
            if (npc.id < 0) { /* Chest */
                GameMain.menuState = 0;
                return;
            }
            if (npc.id < 31488 || npc.id > 31999) { /* Ordinary NPC */
                GameMain.menuState = 2;
                return;
            }
            if (npc.id <= 31743) { /* Pushable NPC */
                GameMain.menuState = 1;
                return;
            }
            GameMain.menuState = -1; /* Fixed object: FIRE does nothing */
        } else { /* Nothing in front of the hero */
            GameMain.menuState = -1;
        }
    }

    /** Slides a pushable NPC in the given direction until it hits an obstacle, another character or the map edge. */
    private void walkNpc(short direction, Role npc) {
        // The direction comes from Role.directionTo(hero, npc tile), so the NPC slides away from
        // the hero. Each scan stops one tile before a height change, an unwalkable tile or a
        // character. For example, pushing right from x=3 with an obstacle at x=7 lands on x=6.
        int x = npc.tileX;
        int y = npc.tileY;
        Role extraNpc = null;
        switch (direction) {
            case 0: /* Scan towards +Y */
                int i = y + 1;
                while (i < map.board.width) {
                    Role npc2 = (Role) GameMain.charactersByPos.get(new Short(map.board.tileIndex(x, i)));
                    if (this.map.heightAt(x, i) != this.map.heightAt(x, i - 1) || !this.map.isWalkable(x, i)) { /* Obstacle: layer-height change or non-walkable terrain. Stop here. */
                        y = i - 1;
                        break;
                    }
                    if (npc2 == null) {
                        ++i;
                        continue;
                    }
                    y = i - 1;
                    if (npc2.id >= 31488 && npc2.id <= 31743) {
                        extraNpc = npc2;
                    }
                    break;
                }
                // The clamp applies only when the scan ran off the board; a break always leaves i
                // inside it.
                if (i >= this.map.board.width) {
                    y = this.map.board.width - 1;
                }
                break;
            case 1: /* Scan towards +X */
                int j = x + 1;
                while (j < this.map.board.height) {
                    Role npc3 = (Role) GameMain.charactersByPos.get(new Short(map.board.tileIndex(j, y)));
                    if (this.map.heightAt(j, y) != this.map.heightAt(j - 1, y) || !map.isWalkable(j, y)) { /* Obstacle: layer-height change or non-walkable terrain. Stop here. */
                        x = j - 1;
                        break;
                    }
                    if (npc3 == null) {
                        ++j;
                        continue;
                    }
                    x = j - 1;
                    if (npc3.id >= 31488 && npc3.id <= 31743) {
                        extraNpc = npc3;
                    }
                    break;
                }
                if (j >= map.board.height) {
                    x = map.board.height - 1;
                }
                break;
            case 2: /* Scan towards -X */
                int k = x - 1;
                while (k >= 0) {
                    Role npc4 = (Role) GameMain.charactersByPos.get(new Short(map.board.tileIndex(k, y)));
                    if (this.map.heightAt(k, y) != this.map.heightAt(k + 1, y) || !map.isWalkable(k, y)) { /* Obstacle: layer-height change or non-walkable terrain. Stop here. */
                        x = k + 1;
                        break;
                    }
                    if (npc4 == null) {
                        --k;
                        continue;
                    }
                    x = k + 1;
                    if (npc4.id >= 31488 && npc4.id <= 31743) {
                        extraNpc = npc4;
                    }
                    break;
                }
                if (k < 0) {
                    x = 0;
                }
                break;
            case 3: /* Scan towards -Y */
                int l = y - 1;
                while (l >= 0) {
                    Role npc5 = (Role) GameMain.charactersByPos.get(new Short(map.board.tileIndex(x, l)));
                    if (this.map.heightAt(x, l) != this.map.heightAt(x, l + 1) || !map.isWalkable(x, l)) { /* Obstacle: layer-height change or non-walkable terrain. Stop here. */
                        y = l + 1;
                        break;
                    }
                    if (npc5 == null) {
                        --l;
                        continue;
                    }
                    y = l + 1;
                    if (npc5.id >= 31488 && npc5.id <= 31743) {
                        extraNpc = npc5;
                    }
                    break;
                }
                if (l < 0) {
                    y = 0;
                }
        }
        // The pushable NPC that stopped the slide is queued; state 7 starts its death animation
        // when the move ends and removes it once dying clears.
        if (extraNpc != null) { /* A pushable NPC that stopped the slide is removed after the move */
            if (this.extraNpcs == null) {
                this.extraNpcs = new Vector();
            }
            this.extraNpcs.addElement(extraNpc);
        }
        // A direct move with facing 0; state 7 then drives the slide frame by frame.
        this.moveNpcTo(npc.id, (short) x, (short) y, (short) 0, false, true);
        this.state = 7;
    }

    /**
     * @return the character on the tile the hero is facing, or null if the tile is off-map
     *         or its layer height differs from the hero's by more than 1.
     */
    private Role getFacingNpc() {
        // A height difference of exactly 1 still allows a lookup; for example heights 2 and 3 find
        // a character, while 2 and 4 give null.
        int tileX = hero.tileX;
        int tileY = hero.tileY;
        /* Compute the tile in front of the hero based on their facing direction */
        switch (hero.direction) { /* Direction: 0=down, 1=right, 2=left, 3=up */
            case 0:
                tileY = hero.tileY + 1;
                break;
            case 1:
                tileX = hero.tileX + 1;
                break;
            case 2:
                tileX = hero.tileX - 1;
                break;
            case 3:
                tileY = hero.tileY - 1;
        }

        if (tileX >= 0 && tileX < this.map.board.height && tileY >= 0 && tileY < this.map.board.width) { /* Candidate tile must be within map bounds */
            int diff;
            if ((diff = Math.abs(this.map.heightAt(hero.tileX, hero.tileY) - this.map.heightAt(tileX, tileY))) > 1) { /* Hero and target tile are on different layers */
                return null;
            }
            Short key = new Short(this.map.board.tileIndex(tileX, tileY));
            // npcTable is keyed by tile index, so the result is whatever character is registered
            // on that tile.
            return (Role) this.npcTable.get(key);
        }
        return null;
    }

    /** Paints the map, HUD and whatever the current state shows on top of it. */
    public final void paint(Graphics graphics) {
        // The camera is stored at 1000 times pixel scale; for example a cameraX of 160500 draws
        // from pixel 160.
        if (state != 8) { /* Everything but the full-screen text draws the map first */
            map.draw(graphics, GameMain.cameraX / 1000, GameMain.cameraY / 1000);
            if (GameMain.autoStart && mapInfo.id != 2) {
                Hud.drawFallingItems(graphics);
            }
        }

        switch (state) {
            case 2:
                paintNames(graphics, GameMain.cameraX / 1000, GameMain.cameraY / 1000); /* Name tags above nearby NPCs */
                GameMain.drawMenuButton(graphics); /* Contextual action button */
                paintMarkers(graphics);
                // Frames of the same HUD asset drawn at fixed screen positions; the top row steps
                // 33 pixels apart from x 61 to 226.
                Asset.drawAsset(graphics, 716, 0, 219, 5, 0, 0, 0);
                Asset.drawAsset(graphics, 716, 285, 219, 4, 0, 0, 0);
                Asset.drawAsset(graphics, 716, 61, 0, 6, 0, 0, 0);
                Asset.drawAsset(graphics, 716, 94, 0, 7, 0, 0, 0);
                Asset.drawAsset(graphics, 716, 127, 0, 8, 0, 0, 0);
                Asset.drawAsset(graphics, 716, 160, 0, 9, 0, 0, 0);
                Asset.drawAsset(graphics, 716, 193, 0, 10, 0, 0, 0);
                Asset.drawAsset(graphics, 716, 226, 0, 11, 0, 0, 0);
                if (GameMain.shopEnabled) {
                    effect.setPosition(300, 240);
                    effect.draw(graphics, 0);
                }
                // The label is drawn at the position updateLabel animates, and only in live play.
                paintLabel(graphics, this.drawX, this.drawY);
                return;
            case 3: /* Dialog text box */
                // The dialog text box fills the bottom 70 pixels of the 320 by 240 screen.
                StageManager.paintText(graphics, 0, 170, 320, 70, Asset.getSprite(338));
                return;
            case 4: /* Dialogs, menus and panels */
            case 5:
            case 6:
                if (GameMain.dialogs.queue != null && GameMain.dialogs.queue.size() != 0) {
                    GameMain.dialogs.paint(graphics, 0, 0);
                    return;
                }
                break;
            // During scripted walks only the map and quest markers are drawn.
            case 7:
                this.paintMarkers(graphics);
                return;
            case 8: /* Full-screen text on black */
                // Full-screen text clears the whole 320 by 240 screen to black, since the map is
                // skipped in this state.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 320, 240);
                StageManager.paintCursor(graphics, 320, 0);
                return;
            case 9: /* Charge prompt */
                if (GameMain.dialogs.queue != null && GameMain.dialogs.queue.size() != 0) {
                    GameMain.dialogs.paint(graphics, 0, 0);
                }
                break;
        }
    }

    /** Draws the highlight markers over marked NPCs and grid points. */
    private void paintMarkers(Graphics graphics) {
        // Each marker animation advances once per frame and is drawn at the character's pixel
        // position minus the camera pixel offset.
        if (highlightNpcs != null) {
            if (npcMarker != null) {
                npcMarker.update(); /* Advance the marker animation. */
            }
            for (int i = 0; i < highlightNpcs.size(); i++) {
                Role npc = (Role) highlightNpcs.elementAt(i);
                npcMarker.setPosition(npc.pixelX - GameMain.cameraX / 1000, npc.pixelY - GameMain.cameraY / 1000);
                npcMarker.draw(graphics, 0);
            }
        }
        if (highlightGrids == null) {
            return;
        }

        if (gridMarker != null) {
            gridMarker.update(); /* Advance the marker animation. */
        }
        for (int i = 0; i < highlightGrids.size(); i++) {
            Short cell = (Short) highlightGrids.elementAt(i);
            // Uses the same tile-to-pixel formula and half-tile offset for multi-tile exits as the
            // markers added in loading step 3, minus the camera offset.
            gridMarker.setPosition(map.board.tileToPixelX(mapInfo.extra[cell.shortValue()][0], mapInfo.extra[cell.shortValue()][1]) - (GameMain.cameraX / 1000), map.board.tileToPixelY(mapInfo.extra[cell.shortValue()][0], mapInfo.extra[cell.shortValue()][1]) + (mapInfo.collision[cell.shortValue()].length > 2 ? map.board.halfTileHeight : 0) - (GameMain.cameraY / 1000));
            gridMarker.draw(graphics, 0);
        }
    }

    /** Slides in a label naming a nearby exit; starts sliding it out once no exit is near any more. */
    public final void showRouteLabel() {
        // A new exit label is built only when none is showing. The box is centred, so a box width
        // of 100 gives boxX 110, and it slides from y 240 up to 240 minus the box height.
        if (!labelShown) {
            this.routeText = this.findRouteName();
            if (this.routeText != null) {
                this.routeText = new StringBuffer().append("通向：").append(this.routeText).toString();
                int[] cellBuf = Hud.measureText(this.routeText, GameMain.charWidth, GameMain.lineHeight, 0, 320);
                this.boxWidth = cellBuf[0] + 10;
                this.boxHeight = cellBuf[1] + 4;
                this.phaseStart = System.currentTimeMillis();
                this.phase = 1;
                this.boxX = (320 - this.boxWidth) / 2;
                this.startY = 240;
                this.targetY = 240 - this.boxHeight;
                this.drawX = this.boxX;
                this.drawY = this.startY;
                // Exit labels rest in phase 2 indefinitely; the else-branch below starts phase 3
                // once no exit is within two tiles.
                this.labelVisible = true;
                this.labelShown = true;
                return;
            }
        } else if (labelVisible) {
            String n = this.findRouteName();
            // Phase 0 is skipped because no label has run yet, and phase 3 because a slide-out is
            // already in progress. The scene title has labelVisible false, so this branch never
            // cuts it short.
            if (n == null && phase != 3 && phase != 0) {
                phase = 3;
                phaseStart = System.currentTimeMillis();
            }
        }
    }

    /**
     * Clearing labelShown stops painting and lets the next showRouteLabel call build a fresh exit
     * label.
     */
    private void hideLabel() {
        this.routeText = null;
        this.labelShown = false;
    }

    /** Multi-phase label animation: phase 1 = slide in, 2 = static display, 3 = slide out. */
    private void updateLabel() {
        switch (this.phase) {
            case 1:
                // Linear slide over 500 ms: drawY = startY + (targetY - startY) * elapsed / 500.
                // For example, start 240, target 220 and 250 ms elapsed give 230; once it passes
                // the target it is clamped and phase 2 begins.
                this.drawY = (int) ((long) this.startY + (long) (this.targetY - this.startY) * (System.currentTimeMillis() - this.phaseStart) * 1000L / 500L / 1000L);
                if (this.targetY > this.startY && this.drawY > this.targetY || this.targetY < this.startY && this.drawY < this.targetY) {
                    this.drawY = this.targetY;
                    this.phase = 2;
                    this.phaseStart = System.currentTimeMillis();
                }
                break;
            case 2:
                // Only the scene title leaves by itself after 3000 ms; exit labels wait for
                // showRouteLabel to start phase 3.
                if (!this.labelVisible && System.currentTimeMillis() - this.phaseStart > 3000L) {
                    this.phase = 3;
                    this.phaseStart = System.currentTimeMillis();
                }
                break;
            case 3:
                // The reverse slide over 500 ms. For example, target 220, start 240 and 250 ms
                // elapsed give 230; once it passes startY the label is hidden.
                this.drawY = (int) ((long) this.targetY - (long) (this.targetY - this.startY) * (System.currentTimeMillis() - this.phaseStart) * 1000L / 500L / 1000L);
                if (this.targetY > this.startY && this.drawY < this.startY || this.targetY < this.startY && this.drawY > this.startY) {
                    this.hideLabel();
                }
        }
    }

    /** Paints the route label box with a shadow, tiled background, double-border frame and black text. */
    private void paintLabel(Graphics g, int x, int y) {
        // A black shadow offset by 4 pixels, then a tiled background, two nested rectangles in two
        // colours, and the text inset 5 by 2 pixels with anchor 0 (top-left).
        if (this.labelShown) {
            g.setColor(0);
            g.fillRect(x + 4, y + 4, this.boxWidth, this.boxHeight);
            Hud.drawTiled(g, (short) 338, x, y, this.boxWidth, this.boxHeight);
            g.setColor(4927770);
            g.drawRect(x - 2, y - 2, this.boxWidth + 3, this.boxHeight + 3);
            g.setColor(44799);
            g.drawRect(x - 1, y - 1, this.boxWidth + 1, this.boxHeight + 1);
            g.setColor(0);
            g.drawString(this.routeText, x + 5, y + 2, 0);
        }
    }

    /**
     * Builds the place name an exit leads to (for the route label).
     * <ul>
     *   <li><code>[1, id]</code> — the title of scene {@code id}, or "未知地点" if it cannot be loaded</li>
     *   <li>type 4 → "世界地图"</li>
     *   <li>otherwise → null</li>
     * </ul>
     */
    private static String getPlaceName(short[] ref) {
        // Type 1 names the scene whose id is ref[1]; a load error is printed and treated like
        // missing data, which returns the fallback name.
        if (ref[0] == 1) { /* Load the target scene data and extract its name. */
            MapData md = null;
            try {
                md = GameData.loadSceneData(ref[1]);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (md == null) {
                return "未知地点";
            }
            return md.title;
        }
        if (ref[0] == 4) {
            return "世界地图";
        }
        return null;
    }

    /** Finds the place name of an exit within Manhattan distance 2 of the hero. */
    private String findRouteName() {
        // Uses Manhattan distance up to 2. For example, a hero at (5,5) matches an exit tile at
        // (6,6). The result can be null when that exit's type has no name, and then no label
        // appears.
        for (int i = 0; i < mapInfo.collision.length; i++) {
            if (mapInfo.collision[i] != null) {
                for (int j = 0; j < mapInfo.collision[i].length; j += 2) {
                    if (Math.abs(mapInfo.collision[i][j] - hero.tileX) + Math.abs(mapInfo.collision[i][j + 1] - hero.tileY) <= 2) {
                        return placeNames[i];
                    }
                }
            }
        }
        return null;
    }

    /** Paints name tags of NPCs within Manhattan distance 2 of the hero. */
    public final void paintNames(Graphics graphics, int ox, int oy) {
        // The limit is below 3, the same range of two tiles as exit labels. Each name is drawn
        // black, offset by 1 pixel, then white on top, with anchor 33 (horizontal centre, bottom)
        // 30 pixels above the character.
        for (int i = 0; i < this.actors.length; i++) {
            if (Math.abs(this.actors[i].tileX - this.hero.tileX) + Math.abs(this.actors[i].tileY - this.hero.tileY) < 3) { /* Shadowed name tag above the NPC, converted to screen coordinates. */
                graphics.setColor(0);
                graphics.drawString(this.actors[i].name, 1 + this.actors[i].getPixelX() - ox, 1 + this.actors[i].screenY() - oy - 30, 33);
                graphics.setColor(16777215);
                graphics.drawString(this.actors[i].name, this.actors[i].getPixelX() - ox, this.actors[i].screenY() - oy - 30, 33);
            }
        }
    }

    /** Slides the scene title in from the top of the screen. */
    public final void showStageLabel() {
        // Replaces any exit label. Because labelVisible is false, updateLabel sends the title away
        // after 3 seconds and showRouteLabel does not touch it meanwhile; nothing happens when the
        // scene has no title.
        if (this.mapInfo.title != null) {
            this.routeText = this.mapInfo.title;
            this.labelShown = true;
            int[] cellBuf = Hud.measureText(this.routeText, GameMain.charWidth, GameMain.lineHeight, 0, 320);
            this.boxWidth = cellBuf[0] + 10;
            this.boxHeight = cellBuf[1] + 4;
            this.phaseStart = System.currentTimeMillis();
            this.phase = 1;
            this.boxX = (320 - this.boxWidth) / 2;
            this.startY = -this.boxHeight;
            this.targetY = 0;
            this.drawX = this.boxX;
            this.drawY = this.startY;
            this.labelVisible = false;
        }
    }
}
