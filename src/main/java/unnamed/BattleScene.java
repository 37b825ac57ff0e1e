/*
 * Runs a turn-based battle on a tile map. Loading happens in steps: stage data, then the map, then
 * start scripts and treasure boxes. After that, update() advances a state machine once per frame
 * and paint() draws the overlay for the current state. One phase lets companions be directed by
 * the player while transferUnits and enemies act through AiController; the other phase runs
 * mainCharacters through AiController. Both phases share attackTargets, the preview deltas,
 * eventQueue and unitIndex, which is re-keyed whenever a unit finishes acting. Win, lose, trigger
 * and reinforcement rules are short-array opcode streams read from LevelData for the current
 * stage, and save() writes fields in the same order load() reads them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene {
    /**
     * Static flag for the status-effect step. beginPlayerStatusPhase and beginEnemyStatusPhase
     * clear it. States 31 and 10 then poll processStatusDeaths each frame until it reports
     * completion, and only after that do they set this flag and move on to choosing units. Because
     * it is static, it is shared by every BattleScene instance.
     */
    public static boolean turnLocked = false;

    /**
     * Set by the public constructor. loadStep step 1 loads LevelData by mapIndex and copies
     * stageIndex into mapData.stage, which indexes every per-stage array used afterwards.
     */
    public short mapIndex = 0,
            stageIndex = 0;

    /**
     * Holds the per-stage tables (conditions, triggers, scripts, reinforcements, texts). Each of
     * them is indexed by mapData.stage.
     */
    public LevelData mapData;

    public static short extraCounter = 0;
    /**
     * Set by states 6 and 22 when Role.checkLevelUp or Role.checkSkillLearn reports true. On the
     * next frame the matching dialog is queued and the flag is cleared, so at most one dialog is
     * raised per frame.
     */
    public static boolean pendingLevelUpDialog = false;
    public static boolean pendingSkillDialog = false;

    /**
     * state selects the branch taken in update() and paint(). nextState is where state 25 goes
     * once the event queue empties, and where state 28 jumps after one frame.
     */
    public short state = 0,
            nextState = 0;

    /**
     * Index 0 is compared with tileX and clamped to board.height - 1. Index 1 is compared with
     * tileY and clamped to board.width - 1 by handleCursorKeys.
     */
    public int[] cursorPos = new int[2];

    /**
     * Two board markers that follow cursorPos. They are created lazily by updateCursorMarkers, and
     * index 1 is positioned relative to index 0.
     */
    public NodeMarker[] cursorSprites;

    /**
     * Tile recorded by selectUnit. cancelMove uses it to put the unit back where it stood when it
     * was selected.
     */
    private int[] selectPos = new int[2];

    /**
     * setStateDelayed sets this to 2000 ms. States 1 and 9 wait that long after stateTimestamp
     * unless key 65536 is tapped.
     */
    private long stateDelay = 0L;
    /**
     * Also reset by cursor moves, cycling and clicks, so the 1300 ms hover check in state 2 counts
     * from the last input.
     */
    private long stateTimestamp = 0L;

    /**
     * Dialog queue entries saved by onMoveChoice while targeting is active. Cancelling with key
     * 262144 in state 5 puts them back in the queue; committing an attack discards them.
     */
    public Vector tempItems;
    public boolean autoCursor;
    /**
     * Set by onMoveChoice when no tile in range yields targets. State 5 then shows tip 6 instead
     * of tip 4.
     */
    public boolean noTargetInRange;
    public boolean lastSelectedAuto;

    /**
     * Reused buffer: units hit by the current action, poisoned or regenerating units during a
     * status step, counterattackers, and the defender of a counterattack. Callers clear or refill
     * it before each use.
     */
    public Vector attackTargets;

    /**
     * Rebuilt at each phase start from units whose statusTimers[1] is nonzero. States 31, 32 and 9
     * drive these units automatically before the others in the phase.
     */
    public Vector transferUnits = new Vector();

    /**
     * Same Hashtable as GameMain.charactersByPos, keyed by a Short tile index. After a unit acts,
     * its entry is moved from targetId to the key returned by getId().
     */
    public Hashtable unitIndex;

    /**
     * selectedUnit is the unit acting now. actingUnit is the target that strikes back during a
     * counterattack. hoverUnit is the unit shown in the info panel, also set through
     * setStatusUnit.
     */
    public Role selectedUnit, actingUnit, hoverUnit;

    public Battle mapView;
    /**
     * Sprite 585, played once when state 3 is entered from state 4. Once it finishes, the briefing
     * dialog is shown and the sprite is disposed.
     */
    private Sprite dialog;
    // Map position key the selected unit stood on before moving
    private Short targetId;

    /**
     * Reset to 0 when the intro is dismissed and incremented each time state 1 starts a companion
     * phase. Reinforcement rules, trigger kind 3 and condition op 4 compare against it, and it is
     * saved and loaded.
     */
    public short turnCount = 0;
    public short[] winCheckData = null;
    public short[] loseCheckData = null;
    public short[] winResults = null;
    public short[] loseResults = null;
    /**
     * Each entry is a short[3] passed to StageManager.setStageState. The head entry stays in place
     * while its script runs in state 25 and is removed only when that script completes.
     */
    public Vector eventQueue = new Vector();
    /**
     * Incremented by trigger action 2 each time it removes an existing character.
     */
    public int extraKills = 0;

    /**
     * Reward line built by showRewards. paint() records floatingTextStart on the first frame it
     * draws the line and clears the text after 1500 ms; a start of 0 means drawing has not begun.
     */
    public String floatingText = null;
    public int[] floatingTextSize = null;
    public long floatingTextStart = 0L;
    /**
     * Units queued for automatic action. In state 2, findReadyUnit picks the first one with canAct
     * and lets AiController move it. Duplicates are refused by addActiveUnit.
     */
    public Vector activeSelection = new Vector();
    /**
     * True when the chosen skill is nonzero. State 3 then shows tip 5 instead of tip 3 before
     * updating dialogs.
     */
    public boolean holdAttack;

    /**
     * Looping sprite 71, drawn in state 2 at (300, 240) only when GameMain.shopEnabled is set.
     */
    private Sprite cursorAnim;

    public static final String[] blankLines = {"", "", "", ""};
    /**
     * Text drawn in the state 3 banner. State 3 resets it to blankLines[0] once the entry sprite
     * finishes.
     */
    public static String caption = blankLines[0];
    /**
     * Briefing panel geometry. layoutBriefing computes it and drawBriefing reads it, so
     * layoutBriefing must run first; startIntro runs it.
     */
    public int panelX = 0;
    public int panelY = 0;
    public int panelWidth = 0;
    public int panelHeight = 0;
    public int padding = 2;
    public int leftInset = 4;
    public int textInset = 8;
    /**
     * Intro state: introPosX eases from 0 to 320 and introPosY from 320 to 0. The sprite starts
     * playing only when both reach their end values.
     */
    public Sprite introSprite = null;
    public int introY = 1;
    public long introStart = 0L;
    public long introTimeOffset = 0L;
    public long introSpeed = 5L;
    public int introPosX = 0;
    public int introPosY = 0;

    /**
     * statIcons is indexed by status timer slot. equipIcons is indexed by i * equipStats[i].length
     * + k in drawStatusIcons.
     */
    public static final short[] statIcons = {740, 741, 742, 743, 744, 745};
    public static final short[] equipIcons = {746, 747, 748, 749, 750, 751, 752, 753, 754, 755, 756, 756, 756, 756};

    /**
     * Only when this is true do states 6, 8, 14 and 22 draw hoverUnit's panel. resetPreview clears
     * it.
     */
    public static boolean showHoverInfo = false;
    /**
     * Change in hp, mp, sp and experience caused by the last action, computed as after minus
     * before. drawUnitInfo subtracts these to show the old value next to the delta, and
     * resetPreview zeroes them once the action animation ends.
     */
    public static int previewHp = 0, previewMp = 0, previewSp = 0,
            previewExp = 0;

    /**
     * Used directly by load(). The cursor sprite starts looping immediately, so it is ready
     * whenever state 2 draws it.
     */
    private BattleScene() {
        cursorAnim = new Sprite(71, 0, 0);
        cursorAnim.play(0, -1);
    }

    /**
     * Stores which battle data and stage to load; loadStep does the actual loading. unitIndex is
     * bound to GameMain's position table here, while load() binds it itself.
     */
    public BattleScene(short index, short subIndex) {
        this();
        mapIndex = index;
        stageIndex = subIndex;
        unitIndex = GameMain.charactersByPos;
    }

    /**
     * Clears autoBattle on every companion and empties the automatic-action queue. It runs when
     * loading finishes and when the battle ends.
     */
    public final void clearSelection() {
        for (int i = 0; i < GameMain.companions.size(); ++i) {
            Role unit = (Role) GameMain.companions.elementAt(
                    i);
            unit.autoBattle = false;
        }
        activeSelection.removeAllElements();
    }

    /**
     * Meant to be called with step 0, 1, 2 and so on. Each step depends on the previous one: step
     * 1 fills mapData, step 2 needs mapData for the map id, step 3 places units on mapView, and
     * step 4 positions boxes on the current map. Steps 0 to 4 return false; step 5 and any higher
     * step return true to signal completion.
     */
    public final boolean loadStep(int step) {
        switch (step) {
            case 0:
                break;
            case 1:
                try {
                    mapData = GameData.loadBattleData(mapIndex);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Caches the current stage's win/lose checks and results so update() can read them
                // without indexing mapData again.
                mapData.stage = stageIndex;
                loseCheckData = mapData.loseChecks[mapData.stage];
                winCheckData = mapData.winChecks[mapData.stage];
                loseResults = mapData.loseResults[mapData.stage];
                winResults = mapData.winResults[mapData.stage];
                break;
            case 2:
                // When the current map already shows this stage's map id, it is reused and its
                // tileset is stored in ResourceCache under the tileset id.
                if (GameMain.currentMap != null && GameMain.currentMap.mapId == mapData.mapIds[mapData.stage]) {
                    ResourceCache.cache.put(new Integer(GameMain.currentMap.canvas.layer.tileset.id),
                            GameMain.currentMap.canvas.layer.tileset);
                    mapView = GameMain.currentMap;
                    break;
                }
                // Otherwise the old map's canvas and board are released and the reference is
                // dropped, with a GC request, before the new Battle is built. This keeps the two
                // maps from being held at the same time.
                if (GameMain.currentMap != null) {
                    GameMain.currentMap.canvas.release();
                    GameMain.currentMap.board.clear();
                    GameMain.currentMap = null;
                    System.gc();
                }
                mapView = GameMain.currentMap = new Battle(Asset.getScene(mapData.mapIds[mapData.stage]),
                        mapData.mapIds[mapData.stage]);
                break;
            case 3:
                // Start script opcodes. 1 places a character (5 arguments). 2 removes one. 3 sets
                // hp to a percentage of maxHp. 4 sets a status timer, taking one extra poison
                // argument when the status slot is 2. 5 refreshes units. 6 queues a 3-value event.
                // Unknown opcodes advance by one short.
                if (mapData.startScripts[mapData.stage] != null) {
                    int pos = 0;
                    short[] script = mapData.startScripts[mapData.stage];
                    while (pos < script.length) {
                        switch (script[pos]) {
                            case 1:
                                GameMain.placeCharacter(script[pos + 1], script[pos + 2], script[pos + 4], script[pos + 5], 2,
                                        script[pos + 3], mapView);
                                pos += 6;
                                continue;
                            case 2:
                                GameMain.removeCharacter(script[pos + 1]);
                                pos += 2;
                                continue;
                            case 3:
                                {
                                    Role unit;
                                    if ((unit = GameMain.findCharacter(script[pos + 1])) != null) {
                                        // Percent of maxHp, then clamped to 0..maxHp. For example,
                                        // maxHp 200 with 50 gives 100; with 150 it gives 300,
                                        // which is clamped to 200.
                                        unit.hp = (short) (unit.maxHp * script[pos + 2] / 100);
                                        unit.hp = unit.hp < 0 ? (short) 0 : unit.hp > unit.maxHp ? unit.maxHp : unit.hp;
                                    }
                                    pos += 3;
                                    continue;
                                }
                            case 4:
                                {
                                    Role unit;
                                    if ((unit = GameMain.findCharacter(script[pos + 1])) != null) {
                                        unit.statusTimers[script[pos + 2]] = (byte) script[pos + 3];
                                        if (script[pos + 2] == 2) {
                                            unit.poisonHp = script[pos + 4];
                                        }
                                    }
                                    // The extra argument is skipped whether or not the character
                                    // was found, so the script position stays aligned with the
                                    // next opcode.
                                    if (script[pos + 2] == 2) {
                                        pos += 5;
                                        continue;
                                    }
                                    pos += 4;
                                    continue;
                                }
                            case 5:
                                GameMain.refreshUnits();
                                pos++;
                                continue;
                            case 6:
                                {
                                    // nextState 0 sends state 25 back to the intro state once the
                                    // queued event's script completes.
                                    nextState = 0;
                                    short[] event = {script[pos + 1], script[pos + 2], script[pos + 3]};
                                    eventQueue.addElement(event);
                                    runNextEvent();
                                    pos += 4;
                                    continue;
                                }
                            default:
                                pos++;
                                continue;
                        }
                    }
                }
                break;
            case 4:
                {
                    SpriteObject[] boxes = null;
                    try {
                        // Box data is looked up under the battle id with bit 0x1000 set.
                        boxes = GameData.loadBoxData((short) (mapData.id | 0x1000));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    GameMain.treasureBoxes = boxes;
                    if (boxes != null) {
                        for (int i = 0; i < boxes.length; i++) {
                            // Boxes whose id is already in unlockedItemIds are marked flipped and
                            // placed with facing 2 instead of 0.
                            if (GameMain.unlockedItemIds.contains(new Short(boxes[i].id))) {
                                boxes[i].flipped = true;
                            }
                            // Kind 2 boxes are not placed here. selectUnit registers them only
                            // while the selected unit has a nonzero bonuses[29].
                            if (boxes[i].kind != 2) {
                                Role.setPosition(boxes[i], boxes[i].spawn[1], boxes[i].spawn[2], boxes[i].flipped ? 2 : 0,
                                        boxes[i].spawn[0]);
                                Role.updateScreenPos(boxes[i], GameMain.currentMap);
                                GameMain.registerCharacter(boxes[i], true);
                            }
                        }
                    }
                    if (Hud.numberImages == null) {
                        Hud.loadNumberImages();
                    }
                    if (state == 0) {
                        state = 0;
                    }
                    // Starts the sliding intro sprite and lays out the briefing panel, which
                    // drawIntro shows once the sprite stops.
                    startIntro();
                    floatingText = null;
                    break;
                }
            case 5:
                // Final step: restarts music track 0 when music is on, empties the automatic queue
                // and applies the stage's start actions.
                GameMain.isTrial = true;
                if (GameMain.musicOn) {
                    GameMain.audioPlayer.reset();
                    GameMain.audioPlayer.play(0, 5);
                    GameMain.audioPlayer.start();
                }
                clearSelection();
                GameMain.applyTheme(mapData.startActions[mapData.stage]);
                return true;
            default:
                return true;
        }
        return false;
    }

    /**
     * Rebuilds a scene from a save in the same order save() writes: charge bytes, battle id,
     * stage, turnCount, four character lists, companion ids, then cursor. Boxes are rebuilt as in
     * loadStep step 4. Unlike loadStep, it skips the intro and start script and lands directly in
     * state 2.
     */
    public static final BattleScene load(DataInputStream stream) throws IOException {
        BattleScene scene = new BattleScene();
        GameMain.setChargeRange(stream.readByte(), stream.readByte());
        try {
            scene.mapData = GameData.loadBattleData(stream.readShort());
        } catch (IOException e) {
            e.printStackTrace();
        }
        scene.mapData.stage = stream.readShort();
        scene.turnCount = stream.readShort();
        if (Hud.numberImages == null) {
            Hud.loadNumberImages();
        }
        scene.unitIndex = GameMain.charactersByPos;
        scene.loseCheckData = scene.mapData.loseChecks[scene.mapData.stage];
        scene.winCheckData = scene.mapData.winChecks[scene.mapData.stage];
        scene.loseResults = scene.mapData.loseResults[scene.mapData.stage];
        scene.winResults = scene.mapData.winResults[scene.mapData.stage];
        // The current map is reused when its id matches this stage; otherwise a new Battle becomes
        // both mapView and GameMain.currentMap.
        if (GameMain.currentMap != null && GameMain.currentMap.mapId == scene.mapData.mapIds[scene.mapData.stage]) {
            scene.mapView = GameMain.currentMap;
            Log.log("\u5730\u56fe\u6ca1\u6709\u6539\u53d8");
        } else {
            Log.log("\u91cd\u65b0\u8bfb\u53d6\u5730\u56fe");
            scene.mapView = GameMain.currentMap = new Battle(Asset.getScene(scene.mapData.mapIds[scene.mapData.stage]),
                    scene.mapData.mapIds[scene.mapData.stage]);
        }
        // The first list is read with false and the next three with true, matching the order of
        // save()'s four writeCharacters calls.
        GameMain.readCharacters(stream, false);
        GameMain.readCharacters(stream, true);
        GameMain.readCharacters(stream, true);
        GameMain.readCharacters(stream, true);
        // Companions are rebuilt from saved ids. The animation argument is the playing sequence
        // minus direction/2: sequence 4 with direction 4 gives 2, the base index that finishMove
        // plays as 2 + direction/2. Ids that are not found are still read from the stream, so it
        // stays aligned.
        GameMain.companions.removeAllElements();
        short count = stream.readShort();
        for (int i = 0; i < count; i++) {
            Role unit;
            if ((unit = GameMain.findCharacter(stream.readShort())) != null) {
                GameMain.placeCharacter(unit.id, unit.team, (short) unit.tileX, (short) unit.tileY,
                        (short) (unit.sprite.sequence - unit.direction / 2), unit.direction, GameMain.currentMap);
            }
        }
        SpriteObject[] boxes = null;
        try {
            boxes = GameData.loadBoxData((short) (scene.mapData.id | 0x1000));
        } catch (IOException e) {
            e.printStackTrace();
        }
        GameMain.treasureBoxes = boxes;
        if (boxes != null) {
            for (int i = 0; i < boxes.length; i++) {
                if (GameMain.unlockedItemIds.contains(new Short(boxes[i].id))) {
                    boxes[i].flipped = true;
                }
                if (boxes[i].kind != 2) {
                    Role.setPosition(boxes[i], boxes[i].spawn[1], boxes[i].spawn[2], boxes[i].flipped ? 2 : 0,
                            boxes[i].spawn[0]);
                    Role.updateScreenPos(boxes[i], GameMain.currentMap);
                    GameMain.registerCharacter(boxes[i], true);
                }
            }
        }
        // Cursor markers are rebuilt at the saved tile and the camera is centred on them before
        // play resumes in state 2.
        scene.cursorPos = new int[2];
        scene.cursorPos[0] = stream.readShort();
        scene.cursorPos[1] = stream.readShort();
        scene.updateCursorMarkers();
        scene.scrollToCursor();
        scene.state = 2;
        GameMain.isTrial = true;
        if (GameMain.musicOn) {
            GameMain.audioPlayer.reset();
            GameMain.audioPlayer.play(0, 5);
            GameMain.audioPlayer.start();
        }
        scene.clearSelection();
        GameMain.applyTheme(scene.mapData.startActions[scene.mapData.stage]);
        return scene;
    }

    /**
     * Field order here must match load() exactly. chargeMax and chargeCost are written as single
     * bytes.
     */
    public final void save(DataOutputStream stream) throws IOException {
        stream.writeByte(GameMain.chargeMax);
        stream.writeByte(GameMain.chargeCost);
        stream.writeShort(mapData.id);
        stream.writeShort(mapData.stage);
        stream.writeShort(turnCount);
        GameMain.writeCharacters(stream, GameMain.partyRoster);
        GameMain.writeCharacters(stream, GameMain.mainCharacters);
        GameMain.writeCharacters(stream, GameMain.summons);
        GameMain.writeCharacters(stream, GameMain.enemies);
        stream.writeShort(GameMain.companions.size());
        for (int i = 0; i < GameMain.companions.size(); i++) {
            stream.writeShort(((Role) GameMain.companions.elementAt(i)).id);
        }
        stream.writeShort(cursorPos[0]);
        stream.writeShort(cursorPos[1]);
    }

    /**
     * While chargeLevel is below chargeMax and the cost is nonzero, it shows a two-choice dialog
     * with the cost, enters state 27 with return state 2, and returns true so the caller stops
     * this frame. Otherwise it sets state 2 and returns false.
     */
    public final boolean checkUnlockPrompt() {
        if (GameMain.chargeLevel < GameMain.chargeMax) {
            if (GameMain.chargeCost == 0) {
                state = 2;
                return false;
            }
            StringBuffer buffer = new StringBuffer(new StringBuffer().append(GameMain.chargeCost)
                    .append("\u5143\u5f00\u542f\u5168\u90e8\u5267\u60c5\u3002").toString());
            GameMain.dialogs.show(buffer.toString(), (byte) 62, new String[]{"\u7f34\u8d39", "\u53d6\u6d88"}, new byte[]{75, 62}, 2);
            state = 27;
            nextState = 2;
            return true;
        }
        state = 2;
        return false;
    }

    /**
     * Creates two markers, with kinds 4 and 7, and adds both to the board. updateCursorMarkers
     * positions them afterwards.
     */
    private void createCursorMarkers() {
        cursorSprites = new NodeMarker[2];
        cursorSprites[0] = new NodeMarker((byte) 4, (short) 0, (short) 0, (short) 0, (short) 135, (short) 0, (short) 0,
                (short) 0, (short) 1);
        cursorSprites[1] = new NodeMarker((byte) 7, (short) 0, (short) 0, (short) 0, (short) 48, (short) 0, (short) 0,
                (short) 0, (short) 1);
        mapView.board.addMarker(cursorSprites[0]);
        mapView.board.addMarker(cursorSprites[1]);
    }

    /**
     * Takes the markers off the board but keeps the array. A later updateCursorMarkers therefore
     * relays the same two objects instead of creating new ones.
     */
    private void removeCursorMarkers() {
        if (cursorSprites != null) {
            mapView.board.removeMarker(cursorSprites[0]);
            mapView.board.removeMarker(cursorSprites[1]);
        }
    }

    /**
     * Marker 0 sits 17 px left of and 11 px above the tile's pixel point, and marker 1 is 17 px
     * right of and 29 px above marker 0. For a tile at pixel (100, 80), marker 0 goes to (83, 69)
     * and marker 1 to (100, 40). Both take the tile index so the board can order them.
     */
    private void updateCursorMarkers() {
        if (cursorPos == null) {
            cursorPos = new int[2];
        }
        if (cursorSprites == null) {
            createCursorMarkers();
        }
        cursorSprites[0].x = (short) (mapView.board.tileToPixelX(cursorPos[0], cursorPos[1]) - 17);
        cursorSprites[0].y = (short) (mapView.board.tileToPixelY(cursorPos[0], cursorPos[1]) - 11);
        cursorSprites[0].tileId = mapView.board.tileIndex(cursorPos[0], cursorPos[1]);
        mapView.board.relayObject(cursorSprites[0]);
        cursorSprites[1].x = (short) (cursorSprites[0].x + 17);
        cursorSprites[1].y = (short) (cursorSprites[0].y - 40 + 11);
        cursorSprites[1].tileId = cursorSprites[0].tileId;
        mapView.board.relayObject(cursorSprites[1]);
    }

    /**
     * Returns the first queued unit with canAct, or null when none can act. State 2 runs that unit
     * automatically before reading cursor input.
     */
    public final Role findReadyUnit() {
        for (int i = 0; i < activeSelection.size(); i++) {
            Role unit;
            if ((unit = (Role) activeSelection.elementAt(i)).canAct) {
                return unit;
            }
        }
        return null;
    }

    public final void addActiveUnit(Role unit) {
        if (!activeSelection.contains(unit)) {
            activeSelection.addElement(unit);
        }
    }

    public final void removeActiveUnit(Role unit) {
        activeSelection.removeElement(unit);
    }

    /**
     * Ends an AI-driven move, reached from states 4, 5 and 33. With a planned cast, it builds the
     * effect area around the chosen attack tile, runs the action, records preview deltas and goes
     * to state 6. Otherwise the unit is finished and re-keyed, and control returns to state 2 or
     * 32. AiController is reset in both cases.
     */
    private void finishMove() {
        Role.clearHighlight(selectedUnit, mapView);
        selectedUnit.sprite.play(2 + selectedUnit.direction / 2, -1);
        transferUnits.removeElement(selectedUnit);
        if (AiController.castTileIndex != -1) {
            byte[] shape = Role.getRangeInfo(selectedUnit, AiController.lastSkillId);
            // attackTiles holds col,row pairs. castTileIndex points at the col entry, and range
            // info entries 0 to 2 describe the attack range while entries 3 to 5 describe the
            // effect area.
            if (selectedUnit.attackTiles == null) {
                selectedUnit.attackTiles = Role.tilesInRange(selectedUnit, shape[0], shape[1], shape[2], selectedUnit.tileX,
                        selectedUnit.tileY);
            }
            selectedUnit.skillTiles = null;
            selectedUnit.skillTiles = Role.tilesInRange(selectedUnit, shape[3], shape[4], shape[5],
                    selectedUnit.attackTiles[AiController.castTileIndex], selectedUnit.attackTiles[AiController.castTileIndex + 1]);
            // Before/after snapshot: hp 80 before and 65 after leaves previewHp at -15, which
            // drawUnitInfo shows beside the restored 80.
            previewHp = selectedUnit.hp;
            previewMp = selectedUnit.mp;
            previewSp = selectedUnit.sp;
            Role.runAi(selectedUnit, this, selectedUnit.attackTiles[AiController.castTileIndex],
                    selectedUnit.attackTiles[AiController.castTileIndex + 1]);
            previewHp = selectedUnit.hp - previewHp;
            previewMp = selectedUnit.mp - previewMp;
            previewSp = selectedUnit.sp - previewSp;
            previewExp = 0;
            if (selectedUnit.team == 2) {
                Role.awardExp(selectedUnit);
                Role.startExpFloat(selectedUnit);
            }
            setStatusUnit(selectedUnit);
            Role.setActive(selectedUnit, false);
            state = 6;
        } else {
            Role.setActive(selectedUnit, false);
            // Moves the unit's unitIndex entry from the tile key recorded at selection to the key
            // from getId().
            if (targetId != null) {
                unitIndex.remove(targetId);
                unitIndex.put(new Short(selectedUnit.getId()), selectedUnit);
            }
            deselectUnit(false);
            // With no transfer or enemies unit still able to act, the cursor goes to the first
            // ready companion and player input resumes. Otherwise state 32 continues automatic
            // units and the markers are hidden.
            if (noneReady(GameMain.enemies) && noneReady(transferUnits)) {
                focusFirstActive(GameMain.companions, 0);
                scrollToCursor();
                state = 2;
            } else {
                state = 32;
                removeCursorMarkers();
            }
        }
        AiController.reset();
    }

    /**
     * Finds from in companions and starts one index past it, or one before when going backwards;
     * focusNextActive wraps the -1 and size edges. With 3 companions and from at index 2, forward
     * starts at 3 and wraps to 0. If a unit stands at the new cursor it is selected and state 30
     * begins. Fewer than two companions does nothing.
     */
    private void cycleUnit(Role from, boolean backwards) {
        if (GameMain.companions.size() < 2) {
            return;
        }
        int start = 0;
        if (from != null) {
            for (int i = 0; i < GameMain.companions.size(); i++) {
                Role unit;
                if ((unit = (Role) GameMain.companions.elementAt(i)).id == from.id) {
                    start = backwards ? i - 1 : i + 1;
                    break;
                }
            }
        }
        focusNextActive(GameMain.companions, start, backwards);
        scrollToCursor();
        Role target;
        if ((target = unitAt(cursorPos[0], cursorPos[1])) != null) {
            selectUnit(target);
            targetId = new Short(mapView.board.tileIndex(selectedUnit.tileX, selectedUnit.tileY));
            state = 30;
        }
        // Restarting the timer keeps state 2's 1300 ms hover check from firing right after a
        // cycle.
        stateTimestamp = System.currentTimeMillis();
    }

    /**
     * Per-frame driver. Each case handles one step of a turn, and most cases either wait for an
     * animation, dialog or script to report completion or read keys, then set state for the next
     * frame. Some steps also set nextState to choose where event scripts or one-frame hops return.
     */
    public final void update() {
        GameMain.menuState = -1;
        // Outside the intro, banner, status, charge, game-over and menu states, pending dialogs
        // take every frame. Key 32768 opens a script UI page and key 16384 opens menu 82 before
        // the state runs.
        if (state != 0 && state != 1 && state != 9 && state != 31 && state != 3 && state != 27 && state != 18
                && state != 19) {
            if (GameMain.dialogs.queue != null && GameMain.dialogs.queue.size() != 0) {
                GameMain.dialogs.update(GameMain.instance);
                return;
            }
            if (GameCanvas.isKeyTapped(32768) && !GameMain.isInputLocked()) {
                ScriptUiManager.getInstance().pushPage("", true);
            }
            if (GameCanvas.isKeyTapped(16384) && !GameMain.isInputLocked()) {
                GameMain.dialogs.closeAll();
                GameMain.dialogs.openMenu((byte) 82, 4);
                GameCanvas.clearPressedKeys();
                if (selectedUnit != null) {
                    // Records the selected unit's autoBattle setting when menu 82 opens.
                    lastSelectedAuto = selectedUnit.autoBattle;
                }
                return;
            }
        }
        switch (state) {
            case 0:
                // The key is read only after updateIntro returns false, meaning the slide and
                // animation are done. The tap then starts the 2000 ms delay into state 1, resets
                // turnCount and frees intro resources.
                if (!updateIntro() && GameCanvas.isKeyTapped(65536)) {
                    setStateDelayed((short) 1);
                    turnCount = 0;
                    releaseIntro();
                }
                GameCanvas.clearPressedKeys();
                return;
            case 1:
                // Starts the companion phase after the delay or a key tap. Companions and enemies
                // are refreshed, mainCharacters are closed, the turn number rises and the status
                // step is prepared. Turn-start triggers run last, so a queued event can take over
                // the state.
                if (System.currentTimeMillis() - stateTimestamp >= stateDelay || GameCanvas.isKeyTapped(65536)) {
                    startTurn(GameMain.companions);
                    startTurn(GameMain.enemies);
                    endTurn(GameMain.mainCharacters);
                    turnCount++;
                    deselectUnit(false);
                    state = 31;
                    beginPlayerStatusPhase();
                    transferUnits.removeAllElements();
                    collectTransfers(GameMain.enemies);
                    collectTransfers(GameMain.companions);
                    // With nothing else to run automatically, the cursor moves to a ready
                    // companion, or the phase ends when none can act. Otherwise state 31 later
                    // drives transfer and enemies units.
                    if (transferUnits.isEmpty() && noneReady(GameMain.enemies)) {
                        if (!noneReady(GameMain.companions)) {
                            focusFirstActive(GameMain.companions, 0);
                            scrollToCursor();
                        } else {
                            endPhase("\u6211\u65b9\u56de\u5408\u7ed3\u675f", (short) 23);
                        }
                    }
                    checkTriggers(null, null, true);
                }
                GameCanvas.clearPressedKeys();
                return;
            case 2:
                // Player input is read only while some companion can act; otherwise the phase ends
                // through state 23.
                if (!noneReady(GameMain.companions)) {
                    if (!checkUnlockPrompt()) {
                        // A tip that is still showing consumes the frame, so no key below is
                        // handled.
                        if (GameMain.showTip(0, 0, 320, -1, (byte) 0)) {
                            return;
                        }
                        if (GameCanvas.isKeyTapped(131072)) {
                            GameMain.dialogs.closeAll();
                            // When input is locked, a two-choice dialog is shown instead of the
                            // system menu. Both paths continue in state 19 until the dialogs
                            // close.
                            if (!GameMain.isInputLocked()) {
                                GameMain.dialogs.openSystemMenu();
                            } else {
                                GameMain.dialogs.show(null, (byte) 26,
                                        new String[]{"\u8fd4\u56de", "\u5173\u95ed\u63d0\u793a"},
                                        new byte[]{32, 84}, 2);
                            }
                            state = 19;
                            return;
                        }
                        if (GameCanvas.isKeyTapped(262144)) {
                            if (!GameMain.isInputLocked()) {
                                GameMain.dialogs.closeAll();
                                GameMain.dialogs.openStatus(0, 0);
                                state = 19;
                                return;
                            }
                            // While input is locked, this key is ignored and the frame still falls
                            // to the end of the switch.
                            break;
                        }
                        if (GameCanvas.isKeyTapped(16)) {
                            if (!GameMain.isInputLocked()) {
                                GameMain.dialogs.closeAll();
                                GameMain.dialogs.openHelp();
                                state = 19;
                                return;
                            }
                            break;
                        }
                        Role ready;
                        // A queued automatic unit acts before any cursor input. If AiController
                        // picked a path, the unit walks there in state 4, where autoBattle leads
                        // to finishMove. Otherwise it is finished on the spot.
                        if ((ready = findReadyUnit()) != null) {
                            selectUnit(ready);
                            focusOn(ready);
                            AiController.chooseAction(ready, ready.aiId);
                            selectedUnit.actionId = AiController.lastSkillId;
                            if (AiController.pathIndex != -1) {
                                targetId = new Short(mapView.board.tileIndex(selectedUnit.tileX, selectedUnit.tileY));
                                Role.planMoveTo(selectedUnit, mapView, selectedUnit.reachTiles[AiController.pathIndex],
                                        selectedUnit.reachTiles[AiController.pathIndex + 1], unitIndex);
                                focusOn(selectedUnit);
                                state = 4;
                                return;
                            }
                            Role.setActive(selectedUnit, false);
                            if (targetId != null) {
                                unitIndex.remove(targetId);
                                unitIndex.put(new Short(selectedUnit.getId()), selectedUnit);
                            }
                            deselectUnit(false);
                            focusFirstActive(GameMain.companions, 0);
                            scrollToCursor();
                            AiController.reset();
                            return;
                        }
                        if (!handleCursorKeys()) {
                            // menuState is reset to -1 at the top of every update, so 3 marks only
                            // the frame in which the cursor rests on a player-controlled unit.
                            if (Role.isPlayerControlled(unitAt(cursorPos[0], cursorPos[1]))) {
                                GameMain.menuState = 3;
                            }
                            if (GameCanvas.isKeyTapped(4096)) {
                                cycleUnit(hoverUnit, false);
                                return;
                            }
                            if (GameCanvas.isKeyTapped(1024)) {
                                cycleUnit(hoverUnit, true);
                                return;
                            }
                            if (GameCanvas.isKeyTapped(65536)) {
                                Role clicked;
                                // Only player-controlled units can be picked here. A click on an
                                // empty tile shows tip 1, and a click on another unit is ignored.
                                if ((clicked = unitAt(cursorPos[0], cursorPos[1])) != null) {
                                    if (Role.isPlayerControlled(clicked)) {
                                        selectUnit(clicked);
                                        targetId = new Short(mapView.board.tileIndex(selectedUnit.tileX, selectedUnit.tileY));
                                        state = 30;
                                    }
                                } else {
                                    GameMain.showTip(1, 0, 320, -1, (byte) 0);
                                }
                                stateTimestamp = System.currentTimeMillis();
                                return;
                            }
                            Role hovered;
                            // Resting on an enemy for a while shows its movement range
                            if (System.currentTimeMillis() - stateTimestamp > 1300L
                                    && (hovered = unitAt(cursorPos[0], cursorPos[1])) != null
                                    && !Role.isPlayerControlled(hovered)) {
                                selectUnit(hovered);
                                targetId = new Short(mapView.board.tileIndex(selectedUnit.tileX, selectedUnit.tileY));
                                state = 29;
                                return;
                            }
                        }
                    }
                    break;
                }
                endPhase("\u6211\u65b9\u56de\u5408\u7ed3\u675f", (short) 23);
                return;
            // Plays the entry sprite to its end, then opens the briefing dialog. On later frames
            // it shows tip 3 or tip 5 once before updating the dialog queue.
            case 3:
                if (dialog != null) {
                    dialog.update();
                    if (!dialog.playing) {
                        dialog.dispose();
                        dialog = null;
                        GameMain.dialogs.closeAll();
                        GameMain.dialogs.showBriefing();
                        caption = blankLines[0];
                        holdAttack = false;
                        return;
                    }
                    break;
                }
                if (GameMain.dialogs.queue != null && GameMain.dialogs.queue.size() != 0) {
                    if (!holdAttack) {
                        if (GameMain.showTip(3, 0, 320, -1, (byte) 0)) {
                            return;
                        }
                    } else if (GameMain.showTip(5, 0, 320, -1, (byte) 0)) {
                        return;
                    }
                    GameMain.dialogs.update(GameMain.instance);
                    return;
                }
                break;
            case 4:
                // Moves the unit along moveTiles at step 2 until stepPath returns false. Pending
                // dialogs are then handled first, automatic units finish through finishMove, and a
                // manual unit returns to idle before state 3 opens the action dialog.
                if (!Role.stepPath(selectedUnit, selectedUnit.moveTiles, mapView, 2)) {
                    if (GameMain.dialogs.queue != null && GameMain.dialogs.queue.size() != 0) {
                        GameMain.dialogs.update(GameMain.instance);
                        return;
                    }
                    if (selectedUnit.autoBattle) {
                        finishMove();
                        return;
                    }
                    Role.clearHighlight(selectedUnit, mapView);
                    selectedUnit.sprite.play(2 + selectedUnit.direction / 2, -1);
                    if (noneReady(transferUnits) && noneReady(GameMain.enemies)) {
                        state = 3;
                        if (dialog == null) {
                            dialog = new Sprite(585, 160, 145);
                            dialog.play(0, 1);
                            return;
                        }
                    }
                }
                break;
            case 5:
                // A tip showing consumes the frame. Which tip appears depends on whether
                // onMoveChoice found any target in range.
                if (noTargetInRange) {
                    if (GameMain.showTip(6, 0, 320, -1, (byte) 0)) {
                        return;
                    }
                } else if (GameMain.showTip(4, 0, 320, -1, (byte) 0)) {
                    return;
                }
                if (selectedUnit.autoBattle) {
                    Role.hideAttackRange(selectedUnit, mapView);
                    Role.hideEffectArea(selectedUnit, mapView);
                    finishMove();
                    return;
                }
                if (!handleCursorKeys()) {
                    // menuState 7 marks a cursor that lies on one of the attack tiles.
                    for (int i = 0; i < selectedUnit.attackTiles.length; i += 2) {
                        if (cursorPos[0] == selectedUnit.attackTiles[i] && cursorPos[1] == selectedUnit.attackTiles[i + 1]) {
                            GameMain.menuState = 7;
                            break;
                        }
                    }
                    if (GameCanvas.isKeyTapped(65536)) {
                        Vector targets;
                        // A null result means this tile cannot be acted on. An empty Vector still
                        // commits the action and spends it, but skips actOnTile.
                        if ((targets = Role.getTargets(selectedUnit, cursorPos[0], cursorPos[1])) != null) {
                            short[] ids = new short[targets.size()];
                            for (int i = 0; i < targets.size(); i++) {
                                ids[i] = ((Role) targets.elementAt(i)).id;
                            }
                            attackTargets = targets;
                            Role.faceTowards(selectedUnit, cursorPos[0], cursorPos[1]);
                            previewHp = selectedUnit.hp;
                            previewMp = selectedUnit.mp;
                            previewSp = selectedUnit.sp;
                            if (attackTargets.size() != 0) {
                                Role.actOnTile(selectedUnit, cursorPos[0], cursorPos[1]);
                            }
                            selectedUnit.expGains.removeAllElements();
                            for (int i = 0; i < attackTargets.size(); i++) {
                                Role target = (Role) attackTargets.elementAt(i);
                                Role.addTarget(selectedUnit, target);
                            }
                            // MP is regained from the largest damage dealt: maxDamage 120 with
                            // bonuses[18] of 25 gives 30. maxDamage is cleared afterwards so the
                            // next action starts from 0.
                            Role.changeMp(selectedUnit, Role.maxDamage * selectedUnit.bonuses[18] / 100);
                            Role.maxDamage = 0;
                            Role.awardExp(selectedUnit);
                            Role.startExpFloat(selectedUnit);
                            setStatusUnit(selectedUnit);
                            previewHp = selectedUnit.hp - previewHp;
                            previewMp = selectedUnit.mp - previewMp;
                            previewSp = selectedUnit.sp - previewSp;
                            previewExp = selectedUnit.expGained;
                            Role.hideEffectArea(selectedUnit, mapView);
                            Role.hideAttackRange(selectedUnit, mapView);
                            // Each confirmed action spends one of actionsLeft. The unit stays
                            // active while any remain.
                            selectedUnit.actionsLeft--;
                            if (selectedUnit.actionsLeft <= 0) {
                                Role.setActive(selectedUnit, false);
                            } else {
                                Role.setActive(selectedUnit, true);
                            }
                            if (targetId != null) {
                                unitIndex.remove(targetId);
                                unitIndex.put(new Short(selectedUnit.getId()), selectedUnit);
                            }
                            removeCursorMarkers();
                            GameMain.dialogs.closeAll();
                            if (tempItems != null) {
                                tempItems.removeAllElements();
                                tempItems = null;
                            }
                            state = 6;
                            return;
                        }
                        Log.log("Can not att!");
                        return;
                    }
                    // Cancelling hides the ranges, restores the dialog entries saved by
                    // onMoveChoice and returns to state 3's action dialog.
                    if (GameCanvas.isKeyTapped(262144)) {
                        Role.hideAttackRange(selectedUnit, mapView);
                        Role.hideEffectArea(selectedUnit, mapView);
                        removeCursorMarkers();
                        GameMain.dialogs.closeAll();
                        if (tempItems != null) {
                            for (int i = 0; i < tempItems.size(); i++) {
                                GameMain.dialogs.queue.addElement(tempItems.elementAt(i));
                            }
                            tempItems.removeAllElements();
                            tempItems = null;
                        }
                        state = 3;
                        return;
                    }
                    break;
                }
                // Reached only when the cursor moved this frame; the effect area is redrawn around
                // the new cursor tile.
                Role.hideEffectArea(selectedUnit, mapView);
                Role.showAreaAt(selectedUnit, mapView, cursorPos[0], cursorPos[1]);
                return;
            case 6:
                // Runs while the action's animation plays. Once process reports it finished,
                // level-up and skill dialogs are raised one per frame, then the exp float
                // finishes, and only after that are the targets resolved.
                if (!Zone.current.process(selectedUnit, attackTargets, mapView)) {
                    if (pendingLevelUpDialog) {
                        GameMain.dialogs.showLevelUp(selectedUnit.id);
                        pendingLevelUpDialog = false;
                    } else if (pendingSkillDialog) {
                        GameMain.dialogs.showNewSkill(selectedUnit.id);
                        pendingSkillDialog = false;
                    }
                    if (GameMain.dialogs.queue.size() != 0) {
                        GameMain.dialogs.update(GameMain.instance);
                    } else {
                        boolean proceed = true;
                        if (Role.tickExpFloat(selectedUnit)) {
                            proceed = false;
                        }
                        // resetPreview always returns false, so this only clears the preview
                        // values and never holds the frame.
                        if (resetPreview()) {
                            proceed = false;
                        }
                        if (proceed) {
                            if (Role.checkLevelUp(selectedUnit)) {
                                pendingLevelUpDialog = true;
                            } else if (!Role.checkSkillLearn(selectedUnit)) {
                                if (selectedUnit.actionsLeft <= 0) {
                                    Role.setActive(selectedUnit, false);
                                } else {
                                    Role.setActive(selectedUnit, true);
                                }
                                if (targetId != null) {
                                    unitIndex.remove(targetId);
                                    unitIndex.put(new Short(selectedUnit.getId()), selectedUnit);
                                }
                                boolean killed = false;
                                // Dead targets are killed and their triggers run. Counterattackers
                                // act immediately against the attacker. Other survivors are
                                // removed, with k-- keeping the index on the next element.
                                // Afterwards the list holds only killed and countering units.
                                for (int k = 0; k < attackTargets.size(); k++) {
                                    Role target;
                                    if ((target = (Role) attackTargets.elementAt(k)).hp <= 0) {
                                        killed = true;
                                        Role.kill(target);
                                        checkTriggers(selectedUnit, target, false);
                                    } else if (target.willCounter) {
                                        actingUnit = target;
                                        Role.faceTowards(target, selectedUnit.tileX, selectedUnit.tileY);
                                        previewHp = actingUnit.hp;
                                        previewMp = actingUnit.mp;
                                        previewSp = actingUnit.sp;
                                        target.actionId = 0;
                                        Role.actOnTile(target, selectedUnit.tileX, selectedUnit.tileY);
                                        target.expGains.removeAllElements();
                                        Role.addTarget(target, selectedUnit);
                                        Role.changeMp(target, Role.maxDamage * target.bonuses[18] / 100);
                                        Role.maxDamage = 0;
                                        previewHp = actingUnit.hp - previewHp;
                                        previewMp = actingUnit.mp - previewMp;
                                        previewSp = actingUnit.sp - previewSp;
                                        previewExp = 0;
                                        setStatusUnit(target);
                                        Role.setActive(target, false);
                                    } else {
                                        attackTargets.removeElementAt(k);
                                        k--;
                                    }
                                }
                                // Without a kill, rewards are shown now. With a kill, state 20
                                // shows them once the dying animations end.
                                if (!killed) {
                                    showRewards(selectedUnit);
                                }
                                if (killed) {
                                    if (eventQueue.isEmpty()) {
                                        state = 20;
                                    } else {
                                        // nextState is assigned after the kill loop because
                                        // runTriggerAction sets it to 2 when it queues an event.
                                        nextState = 20;
                                        runNextEvent();
                                    }
                                } else if (actingUnit != null) {
                                    attackTargets.removeAllElements();
                                    attackTargets.addElement(selectedUnit);
                                    state = 8;
                                } else {
                                    GameMain.showTip(7, 0, 320, 1, (byte) 1);
                                    // After a completed action, a battle end wins first. Otherwise
                                    // the companion phase continues if no transfer or enemies unit
                                    // is ready, and state 32 runs them when one is.
                                    if (checkBattleEnd()) {
                                        Log.log("finish battle");
                                    } else if (noneReady(transferUnits) && noneReady(GameMain.enemies)) {
                                        if (!noneReady(GameMain.companions)) {
                                            state = 2;
                                            deselectUnit(false);
                                            focusFirstActive(GameMain.companions, 0);
                                            scrollToCursor();
                                        } else {
                                            endPhase("\u6211\u65b9\u56de\u5408\u7ed3\u675f", (short) 23);
                                        }
                                    } else {
                                        state = 32;
                                        deselectUnit(false);
                                        if (noneReady(transferUnits)) {
                                            focusFirstActive(GameMain.enemies, 0);
                                        } else {
                                            focusFirstActive(transferUnits, 0);
                                        }
                                        scrollToCursor();
                                    }
                                }
                            } else {
                                pendingSkillDialog = true;
                            }
                        }
                    }
                }
                GameCanvas.clearPressedKeys();
                return;
            case 8:
                // Counterattack resolution. It waits for the animation, kills targets at 0 hp and
                // runs their triggers, then drops survivors. A kill goes to state 20, through
                // state 25 first when events are queued.
                if (!Zone.current.process(actingUnit, attackTargets, mapView) && !resetPreview()) {
                    boolean killed = false;
                    for (int k = 0; k < attackTargets.size(); k++) {
                        Role target;
                        if ((target = (Role) attackTargets.elementAt(k)).hp <= 0) {
                            killed = true;
                            Role.kill(target);
                            checkTriggers(actingUnit, target, false);
                        } else {
                            attackTargets.removeElementAt(k);
                            k--;
                        }
                    }
                    if (killed) {
                        attackTargets.removeAllElements();
                        attackTargets.addElement(selectedUnit);
                        if (eventQueue.isEmpty()) {
                            state = 20;
                            return;
                        }
                        nextState = 20;
                        state = 25;
                        return;
                    }
                    GameMain.showTip(7, 0, 320, 1, (byte) 1);
                    if (checkBattleEnd()) {
                        Log.log("finish battle");
                    } else if (noneReady(transferUnits) && noneReady(GameMain.enemies)) {
                        if (!noneReady(GameMain.companions)) {
                            state = 2;
                            deselectUnit(false);
                            focusFirstActive(GameMain.companions, 0);
                            scrollToCursor();
                        } else {
                            endPhase("\u6211\u65b9\u56de\u5408\u7ed3\u675f", (short) 23);
                        }
                    } else {
                        state = 32;
                        deselectUnit(false);
                        if (noneReady(transferUnits)) {
                            focusFirstActive(GameMain.enemies, 0);
                        } else {
                            focusFirstActive(transferUnits, 0);
                        }
                        scrollToCursor();
                    }
                    actingUnit = null;
                    return;
                }
                break;
            case 9:
                // Starts the mainCharacters phase after the 2000 ms delay or a key tap.
                // mainCharacters are refreshed, the other two lists are closed, the status step is
                // prepared and transfer units are gathered from mainCharacters.
                if (System.currentTimeMillis() - stateTimestamp < stateDelay && !GameCanvas.isKeyTapped(65536)) {
                    break;
                }
                startTurn(GameMain.mainCharacters);
                endTurn(GameMain.companions);
                endTurn(GameMain.enemies);
                state = 10;
                deselectUnit(false);
                beginEnemyStatusPhase();
                transferUnits.removeAllElements();
                collectTransfers(GameMain.mainCharacters);
                if (noneReady(transferUnits)) {
                    // If no mainCharacters unit can act either, the phase ends at once and
                    // reinforcements get their chance.
                    if (focusFirstActive(GameMain.mainCharacters, 0)) {
                        state = 10;
                    } else {
                        endPhase("\u654c\u65b9\u56de\u5408\u7ed3\u675f", (short) 24);
                        spawnReinforcements();
                    }
                } else {
                    focusFirstActive(transferUnits, 0);
                }
                removeCursorMarkers();
                return;
            case 10:
                {
                    // Waits for status damage to finish before any unit acts. Deaths found there
                    // may redirect to state 21.
                    if (!turnLocked) {
                        if (!processStatusDeaths(true)) {
                            turnLocked = true;
                            return;
                        }
                        break;
                    }
                    int size = GameMain.mainCharacters.size();
                    // Handles the unit under the cursor, placed there by focusFirstActive. A unit
                    // that moves or casts breaks out into state 12. A unit that does neither is
                    // finished in the same pass, so up to size such units can be handled in one
                    // frame.
                    for (int i = 0; i < size; i++) {
                        selectUnit(unitAt(cursorPos[0], cursorPos[1]));
                        targetId = new Short(mapView.board.tileIndex(selectedUnit.tileX, selectedUnit.tileY));
                        Role target = AiController.chooseAction(selectedUnit, selectedUnit.aiId);
                        selectedUnit.actionId = AiController.lastSkillId;
                        if (target != null) {
                            Role.planMoveTo(selectedUnit, mapView, selectedUnit.reachTiles[AiController.pathIndex],
                                    selectedUnit.reachTiles[AiController.pathIndex + 1], unitIndex);
                            state = 12;
                            focusOn(selectedUnit);
                            break;
                        }
                        // Moves when the chosen reach tile differs from the current tile, or when
                        // a cast is planned, so a cast from the unit's own tile still goes through
                        // state 12.
                        if (AiController.pathIndex != -1 && (selectedUnit.reachTiles[AiController.pathIndex] != selectedUnit.tileX
                                || selectedUnit.reachTiles[AiController.pathIndex + 1] != selectedUnit.tileY
                                || AiController.castTileIndex != -1)) {
                            Role.planMoveTo(selectedUnit, mapView, selectedUnit.reachTiles[AiController.pathIndex],
                                    selectedUnit.reachTiles[AiController.pathIndex + 1], unitIndex);
                            state = 12;
                            focusOn(selectedUnit);
                            break;
                        }
                        AiController.reset();
                        Role.setActive(selectedUnit, false);
                        if (targetId != null) {
                            unitIndex.remove(targetId);
                            unitIndex.put(new Short(selectedUnit.getId()), selectedUnit);
                        }
                        if (noneReady(GameMain.mainCharacters)) {
                            endPhase("\u654c\u65b9\u56de\u5408\u7ed3\u675f", (short) 24);
                            spawnReinforcements();
                            deselectUnit(false);
                            break;
                        }
                        state = 10;
                        deselectUnit(false);
                        focusFirstActive(GameMain.mainCharacters, 0);
                        removeCursorMarkers();
                    }
                    removeCursorMarkers();
                    return;
                }
            case 11:
                return;
            case 12:
                // mainCharacters counterpart of finishMove. After arrival, a planned cast builds
                // the effect area, centres the camera on the cast tile, runs the action and goes
                // to state 14. Without one, the unit is finished and the next ready unit is
                // focused.
                if (!Role.stepPath(selectedUnit, selectedUnit.moveTiles, mapView, 2)) {
                    if (AiController.castTileIndex != -1) {
                        byte[] shape = Role.getRangeInfo(selectedUnit, AiController.lastSkillId);
                        Log.log(new StringBuffer().append("this.curSelectRole.col, this.curSelectRole.row = ")
                                .append(selectedUnit.tileX).append(", ").append(selectedUnit.tileY).toString());
                        if (selectedUnit.attackTiles == null) {
                            selectedUnit.attackTiles = Role.tilesInRange(selectedUnit, shape[0], shape[1], shape[2],
                                    selectedUnit.tileX, selectedUnit.tileY);
                        }
                        selectedUnit.skillTiles = null;
                        selectedUnit.skillTiles = Role.tilesInRange(selectedUnit, shape[3], shape[4], shape[5],
                                selectedUnit.attackTiles[AiController.castTileIndex],
                                selectedUnit.attackTiles[AiController.castTileIndex + 1]);
                        GameMain.centerCamera(
                                mapView.board.tileToPixelX(selectedUnit.attackTiles[AiController.castTileIndex],
                                        selectedUnit.attackTiles[AiController.castTileIndex + 1]),
                                mapView.board.tileToPixelY(selectedUnit.attackTiles[AiController.castTileIndex],
                                        selectedUnit.attackTiles[AiController.castTileIndex + 1]),
                                false);
                        previewHp = selectedUnit.hp;
                        previewMp = selectedUnit.mp;
                        previewSp = selectedUnit.sp;
                        Role.runAi(selectedUnit, this, selectedUnit.attackTiles[AiController.castTileIndex],
                                selectedUnit.attackTiles[AiController.castTileIndex + 1]);
                        previewHp = selectedUnit.hp - previewHp;
                        previewMp = selectedUnit.mp - previewMp;
                        previewSp = selectedUnit.sp - previewSp;
                        previewExp = 0;
                        setStatusUnit(selectedUnit);
                        state = 14;
                    } else {
                        Role.setActive(selectedUnit, false);
                        if (targetId != null) {
                            unitIndex.remove(targetId);
                            unitIndex.put(new Short(selectedUnit.getId()), selectedUnit);
                        }
                        if (noneReady(GameMain.mainCharacters)) {
                            endPhase("\u654c\u65b9\u56de\u5408\u7ed3\u675f", (short) 24);
                            spawnReinforcements();
                            deselectUnit(false);
                        } else {
                            state = 10;
                            deselectUnit(false);
                            focusFirstActive(GameMain.mainCharacters, 0);
                            removeCursorMarkers();
                        }
                    }
                    AiController.reset();
                    return;
                }
                break;
            case 13:
                return;
            case 14:
                // Resolves an AI action in the mainCharacters phase. The unit is finished first,
                // then each target is killed, counters, or is dropped. Team 2 counterattackers
                // gain experience here.
                if (!Zone.current.process(selectedUnit, attackTargets, mapView) && !resetPreview()) {
                    Role.setActive(selectedUnit, false);
                    if (targetId != null) {
                        unitIndex.remove(targetId);
                        unitIndex.put(new Short(selectedUnit.getId()), selectedUnit);
                    }
                    boolean killed = false;
                    for (int k = 0; k < attackTargets.size(); k++) {
                        Role target;
                        if ((target = (Role) attackTargets.elementAt(k)).hp <= 0) {
                            killed = true;
                            Role.kill(target);
                            checkTriggers(selectedUnit, target, false);
                        } else if (target.willCounter) {
                            actingUnit = target;
                            Role.faceTowards(target, selectedUnit.tileX, selectedUnit.tileY);
                            previewHp = target.hp;
                            previewMp = target.mp;
                            previewSp = target.sp;
                            target.actionId = 0;
                            Role.actOnTile(target, (short) selectedUnit.tileX, (short) selectedUnit.tileY);
                            target.expGains.removeAllElements();
                            Role.addTarget(target, selectedUnit);
                            Role.changeMp(target, Role.maxDamage * target.bonuses[18] / 100);
                            Role.maxDamage = 0;
                            Role.setActive(target, false);
                            if (target.team == 2) {
                                Role.awardExp(target);
                                Role.startExpFloat(target);
                            }
                            previewHp = target.hp - previewHp;
                            previewMp = target.mp - previewMp;
                            previewSp = target.sp - previewSp;
                            previewExp = target.expGained;
                            setStatusUnit(target);
                        } else {
                            attackTargets.removeElementAt(k);
                            k--;
                        }
                    }
                    if (killed) {
                        if (eventQueue.isEmpty()) {
                            state = 21;
                            return;
                        }
                        nextState = 21;
                        runNextEvent();
                        return;
                    }
                    // Only counterattackers remain at this point, since surviving non-countering
                    // targets were removed in the loop.
                    if (attackTargets.size() != 0) {
                        attackTargets.removeAllElements();
                        attackTargets.addElement(selectedUnit);
                        state = 22;
                        return;
                    }
                    if (checkBattleEnd()) {
                        Log.log("finish battle");
                        return;
                    }
                    if (noneReady(GameMain.mainCharacters)) {
                        endPhase("\u654c\u65b9\u56de\u5408\u7ed3\u675f", (short) 24);
                        spawnReinforcements();
                        return;
                    }
                    state = 10;
                    deselectUnit(false);
                    focusFirstActive(GameMain.mainCharacters, 0);
                    removeCursorMarkers();
                    return;
                }
                break;
            case 18:
                // Game-over screen entered through result op 0. After any pending dialog closes, a
                // key press raises a two-choice dialog.
                GameMain.handleSmsReply(2, "#continuegame");
                if (GameMain.dialogs.queue != null && GameMain.dialogs.queue.size() != 0) {
                    GameMain.dialogs.update(GameMain.instance);
                    return;
                }
                if (GameCanvas.pressedKeys != 0) {
                    GameCanvas.clearPressedKeys();
                    GameMain.dialogs.show("\u53ea\u8981\u82b1\u8d392\u5143\uff0c\u5c31\u53ef\u4ee5\u7ee7\u7eed\u5f53\u524d\u5931\u8d25\u7684\u6218\u6597\uff0c\u540c\u65f6\u4f7f\u6211\u65b9\u5168\u4f53\u4eba\u5458\u6062\u590d\u5230\u6700\u4f73\u72b6\u6001\uff01\u662f\u5426\u82b1\u8d392\u5143\uff1f",
                            (byte) -1, new String[]{"\u7f34\u8d39", "\u53d6\u6d88"}, new byte[]{72, 19}, 2);
                }
                break;
            case 19:
                // Menus opened from state 2 run here; once their queue empties, control returns to
                // state 2.
                GameMain.handleSmsReply(0, "#buyChargeItem");
                if (GameMain.dialogs.queue != null && GameMain.dialogs.queue.size() != 0) {
                    GameMain.dialogs.update(GameMain.instance);
                    return;
                }
                state = 2;
                return;
            case 20:
                {
                    boolean done = true;
                    Role attacker = actingUnit != null ? actingUnit : selectedUnit;
                    for (int k = 0; k < attackTargets.size(); k++) {
                        Role target;
                        if ((target = (Role) attackTargets.elementAt(k)).dying) {
                            done = false;
                        } else if (target.team != 2 && target.team != 3) {
                            GameMain.removeCharacter(target.id);
                        }
                    }
                    // showRewards always returns false, so this proceeds as soon as the dying
                    // animations end.
                    if (done && !showRewards(attacker)) {
                        actingUnit = null;
                        GameMain.showTip(7, 0, 320, 1, (byte) 1);
                        if (checkBattleEnd()) {
                            Log.log("finish battle");
                            return;
                        }
                        if (noneReady(transferUnits) && noneReady(GameMain.enemies)) {
                            if (!noneReady(GameMain.companions)) {
                                state = 2;
                                deselectUnit(false);
                                focusFirstActive(GameMain.companions, 0);
                                scrollToCursor();
                                return;
                            }
                            endPhase("\u6211\u65b9\u56de\u5408\u7ed3\u675f", (short) 23);
                            return;
                        }
                        state = 32;
                        deselectUnit(false);
                        if (noneReady(transferUnits)) {
                            focusFirstActive(GameMain.enemies, 0);
                        } else {
                            focusFirstActive(transferUnits, 0);
                        }
                        scrollToCursor();
                        return;
                    }
                    break;
                }
            case 21:
                {
                    boolean done = true;
                    Role attacker = actingUnit != null ? actingUnit : selectedUnit;
                    for (int k = 0; k < attackTargets.size(); k++) {
                        Role target;
                        if ((target = (Role) attackTargets.elementAt(k)).dying) {
                            done = false;
                        } else if (target.team != 2 && target.team != 3) {
                            GameMain.removeCharacter(target.id);
                        }
                    }
                    if (done && !showRewards(attacker)) {
                        actingUnit = null;
                        if (checkBattleEnd()) {
                            Log.log("finish battle");
                            return;
                        }
                        if (noneReady(GameMain.mainCharacters)) {
                            endPhase("\u654c\u65b9\u56de\u5408\u7ed3\u675f", (short) 24);
                            spawnReinforcements();
                            return;
                        }
                        state = 10;
                        deselectUnit(false);
                        focusFirstActive(GameMain.mainCharacters, 0);
                        removeCursorMarkers();
                        return;
                    }
                    break;
                }
            case 22:
                // Counterattack during the mainCharacters phase. It follows the same level-up and
                // skill dialog sequence as state 6, now for actingUnit, before resolving kills.
                if (!Zone.current.process(actingUnit, attackTargets, mapView) && !resetPreview()) {
                    if (pendingLevelUpDialog) {
                        GameMain.dialogs.showLevelUp(actingUnit.id);
                        pendingLevelUpDialog = false;
                    } else if (pendingSkillDialog) {
                        GameMain.dialogs.showNewSkill(actingUnit.id);
                        pendingSkillDialog = false;
                    }
                    if (GameMain.dialogs.queue.size() != 0) {
                        GameMain.dialogs.update(GameMain.instance);
                    } else if (!Role.tickExpFloat(actingUnit)) {
                        if (Role.checkLevelUp(actingUnit)) {
                            pendingLevelUpDialog = true;
                        } else if (!Role.checkSkillLearn(actingUnit)) {
                            boolean killed = false;
                            for (int k = 0; k < attackTargets.size(); k++) {
                                Role target;
                                if ((target = (Role) attackTargets.elementAt(k)).hp <= 0) {
                                    killed = true;
                                    Role.kill(target);
                                    checkTriggers(actingUnit, target, false);
                                } else {
                                    attackTargets.removeElementAt(k);
                                    k--;
                                }
                            }
                            if (killed) {
                                attackTargets.removeAllElements();
                                attackTargets.addElement(selectedUnit);
                                if (eventQueue.isEmpty()) {
                                    state = 21;
                                } else {
                                    nextState = 21;
                                    runNextEvent();
                                }
                            } else {
                                if (checkBattleEnd()) {
                                    Log.log("finish battle");
                                } else if (noneReady(GameMain.mainCharacters)) {
                                    endPhase("\u654c\u65b9\u56de\u5408\u7ed3\u675f", (short) 24);
                                    spawnReinforcements();
                                } else {
                                    state = 10;
                                    deselectUnit(false);
                                    focusFirstActive(GameMain.mainCharacters, 0);
                                    removeCursorMarkers();
                                }
                                actingUnit = null;
                            }
                        } else {
                            pendingSkillDialog = true;
                        }
                    }
                }
                GameCanvas.clearPressedKeys();
                return;
            case 23:
                // One-frame hops reached through endPhase: each starts the 2000 ms timer and
                // switches to state 9 or 1 respectively.
                setStateDelayed((short) 9);
                return;
            case 24:
                setStateDelayed((short) 1);
                return;
            case 25:
                // Runs the head event's script 70 units at a time. A dirty stage hands control to
                // state 27, and a current script of kind 0 keeps waiting. When the script ends,
                // the head entry is removed and the next one starts. An empty queue returns to
                // nextState.
                if (!eventQueue.isEmpty()) {
                    if (StageManager.advanceText(70)) {
                        StageManager.runScript();
                        if (StageManager.dirty) {
                            state = 27;
                            return;
                        }
                        if (StageManager.current != null) {
                            if (StageManager.current.kind == 0) {
                                return;
                            }
                            state = 25;
                            return;
                        }
                        eventQueue.removeElementAt(0);
                        runNextEvent();
                        return;
                    }
                    break;
                }
                state = nextState;
                return;
            case 26:
                if (GameCanvas.isKeyTapped(65536)) {
                    state = 2;
                    GameCanvas.clearPressedKeys();
                    return;
                }
                break;
            case 27:
                // Polls GameMain.handleSmsReply with tag 1, then waits for dialogs and the script
                // UI stack to empty. While chargeLevel is still below chargeMax it re-issues
                // action 19; otherwise it resumes the event state.
                GameMain.handleSmsReply(1, "#chargepoint");
                if (GameMain.dialogs.queue != null && GameMain.dialogs.queue.size() != 0) {
                    GameMain.dialogs.update(GameMain.instance);
                    return;
                }
                if (!ScriptUiManager.getInstance().screenStack.isEmpty()) {
                    return;
                }
                if (GameMain.chargeLevel < GameMain.chargeMax) {
                    GameMain.instance.handleAction((byte) 19, (int[]) null);
                    return;
                }
                state = 25;
                return;
            case 28:
                // One-frame hop set by onMoveChoice after a chest opens, so the chest's effects
                // can start before play returns to nextState.
                state = nextState;
                return;
            case 29:
                // Shows a non-player unit's range after hovering. Moving the cursor or key 262144
                // deselects and restarts the hover timer in state 2, while the cycle keys jump to
                // another companion.
                if (GameMain.showTip(1, 0, 320, -1, (byte) 0)) {
                    return;
                }
                if (!handleCursorKeys() && !GameCanvas.isKeyTapped(262144)) {
                    if (GameCanvas.isKeyTapped(4096)) {
                        cycleUnit(hoverUnit, false);
                        return;
                    }
                    if (GameCanvas.isKeyTapped(1024)) {
                        cycleUnit(hoverUnit, true);
                        return;
                    }
                    break;
                }
                deselectUnit(false);
                stateTimestamp = System.currentTimeMillis();
                state = 2;
                GameCanvas.clearPressedKeys();
                return;
            case 30:
                // Move selection for the chosen companion. menuState 5 marks empty reachable tiles
                // and 6 marks the unit's own tile. A confirm on a reachable tile starts walking in
                // state 4, and key 262144 deselects and returns the cursor to the unit.
                if (GameMain.showTip(2, 0, 320, -1, (byte) 0)) {
                    return;
                }
                // An automatic unit is handed back to state 2, where the activeSelection queue
                // drives it instead.
                if (selectedUnit.autoBattle) {
                    deselectUnit(true);
                    state = 2;
                    return;
                }
                if (!handleCursorKeys()) {
                    Role target;
                    if ((target = unitAt(cursorPos[0], cursorPos[1])) == null) {
                        for (int i = 0; i < selectedUnit.reachTiles.length; i += 2) {
                            if (cursorPos[0] == selectedUnit.reachTiles[i] && cursorPos[1] == selectedUnit.reachTiles[i + 1]) {
                                GameMain.menuState = 5;
                                break;
                            }
                        }
                    } else if (target.id == selectedUnit.id) {
                        GameMain.menuState = 6;
                    }
                    if (GameCanvas.isKeyTapped(65536)) {
                        if (Role.isReachable(selectedUnit, cursorPos[0], cursorPos[1])) {
                            Role.planMoveTo(selectedUnit, mapView, cursorPos[0], cursorPos[1], unitIndex);
                            removeCursorMarkers();
                            state = 4;
                            return;
                        }
                        Log.log("Can not move to!");
                        return;
                    }
                    if (GameCanvas.isKeyTapped(262144)) {
                        deselectUnit(true);
                        state = 2;
                        return;
                    }
                    if (GameCanvas.isKeyTapped(4096)) {
                        cycleUnit(hoverUnit, false);
                        return;
                    }
                    if (GameCanvas.isKeyTapped(1024)) {
                        cycleUnit(hoverUnit, true);
                        return;
                    }
                }
                break;
            case 31:
                // Companion-phase status step. Once it finishes, transfer units are focused first,
                // then enemies. If neither can act, play goes to player input or the phase ends.
                if (!turnLocked) {
                    if (!processStatusDeaths(false)) {
                        turnLocked = true;
                        return;
                    }
                    break;
                }
                if (!focusFirstActive(transferUnits, 0) && !focusFirstActive(GameMain.enemies, 0)) {
                    if (!noneReady(GameMain.companions)) {
                        stateTimestamp = System.currentTimeMillis();
                        state = 2;
                        return;
                    }
                    endPhase("\u6211\u65b9\u56de\u5408\u7ed3\u675f", (short) 23);
                    return;
                }
                state = 32;
                return;
            case 32:
                {
                    // Each frame, the next ready transfer unit, or else enemies unit, is focused
                    // and given an AI action. A unit with a path walks in state 33. A unit without
                    // one is finished at once, and the next frame picks another.
                    if (!focusFirstActive(transferUnits, 0) && !focusFirstActive(GameMain.enemies, 0)) {
                        if (!noneReady(GameMain.companions)) {
                            state = 2;
                            return;
                        }
                        endPhase("\u6211\u65b9\u56de\u5408\u7ed3\u675f", (short) 23);
                        return;
                    }
                    Role unit;
                    if ((unit = unitAt(cursorPos[0], cursorPos[1])) != null) {
                        selectUnit(unit);
                        removeCursorMarkers();
                        AiController.chooseAction(unit, unit.aiId);
                        selectedUnit.actionId = AiController.lastSkillId;
                        targetId = new Short(mapView.board.tileIndex(selectedUnit.tileX, selectedUnit.tileY));
                        if (AiController.pathIndex != -1) {
                            Role.planMoveTo(selectedUnit, mapView, selectedUnit.reachTiles[AiController.pathIndex],
                                    selectedUnit.reachTiles[AiController.pathIndex + 1], unitIndex);
                            focusOn(selectedUnit);
                            state = 33;
                            return;
                        }
                        Role.setActive(selectedUnit, false);
                        if (targetId != null) {
                            unitIndex.remove(targetId);
                            unitIndex.put(new Short(selectedUnit.getId()), selectedUnit);
                        }
                        deselectUnit(false);
                        if (noneReady(GameMain.enemies) && noneReady(transferUnits)) {
                            focusFirstActive(GameMain.companions, 0);
                            scrollToCursor();
                        }
                        AiController.reset();
                        return;
                    }
                    break;
                }
            case 33:
                // Walks the AI-driven unit, then finishMove applies its action and chooses the
                // next state.
                if (!Role.stepPath(selectedUnit, selectedUnit.moveTiles, mapView, 2)) {
                    finishMove();
                    return;
                }
                break;
            default:
                break;
        }
    }

    // Spawns the stage's reinforcement wave when every turn rule allows it
    private void spawnReinforcements() {
        // Rules come in groups of four, [1, start, end, period], and every group must pass. With
        // [1, 2, 10, 3], turn 5 passes because 2 < 5 < 10 and (5-2) % 3 == 0, while turn 6 fails.
        // Unknown opcodes advance by one short.
        if (mapData.reinforceRules != null && mapData.reinforceRules[mapData.stage] != null
                && mapData.reinforceRules[mapData.stage].length > 0) {
            short[] rules = mapData.reinforceRules[mapData.stage];
            int i = 0;
            boolean allowed = true;
            while (true) {
                if (i >= rules.length) {
                    if (allowed) {
                        short[] wave;
                        // Wave layout: [0] units to spawn, [1] first id, [2] exclusive id limit,
                        // [3] team, [4] slot count, then three shorts per slot starting at index
                        // 5: col, row and direction.
                        int remaining = (wave = mapData.reinforcements[mapData.stage])[0];
                        short lastId = (short) (wave[1] - 1);
                        for (int slot = 0; slot < wave[4] && remaining > 0; slot++) {
                            // Occupied slots are skipped. Ids are searched upward from the last
                            // one used, taking the first id missing from charactersById. With ids
                            // 100 to 104 and 100 and 101 taken, the first free slot gets 102 and
                            // the next search starts at 103. remaining drops only on a successful
                            // spawn.
                            if (!GameMain.charactersByPos.containsKey(new Short(
                                    mapView.board.tileIndex(wave[slot * 3 + 4 + 1], wave[slot * 3 + 4 + 2])))) {
                                for (short id = (short) (lastId + 1); id < wave[2]; id++) {
                                    if (!GameMain.charactersById.containsKey(new Short(id))) {
                                        lastId = id;
                                        GameMain.placeCharacter(id, wave[3], wave[slot * 3 + 4 + 1], wave[slot * 3 + 4 + 2], 0,
                                                wave[slot * 3 + 4 + 3], mapView);
                                        Role unit;
                                        if ((unit = GameMain.findCharacter(id)) != null) {
                                            Role.startHitAnim(unit);
                                        }
                                        remaining--;
                                        break;
                                    }
                                }
                            }
                        }
                        return;
                    }
                    return;
                }
                switch (rules[i]) {
                    case 1:
                        if (turnCount > rules[i + 1] && turnCount < rules[i + 2]) {
                            if ((turnCount - rules[i + 1]) % rules[i + 3] != 0) {
                                allowed = false;
                            }
                        } else {
                            allowed = false;
                        }
                        i += 4;
                        continue;
                    default:
                        i++;
                        continue;
                }
            }
        }
    }

    /**
     * Poisoned living units take poisonHp through changeHp, enter hit state, gain 8 through
     * changeSp and have their other deltas cleared. Other units with a positive delta from
     * startTurn show their numbers. Both kinds are marked busy and added to attackTargets for
     * processStatusDeaths.
     */
    private void collectStatusUnits(Vector units) {
        for (int i = 0; i < units.size(); i++) {
            Role unit;
            if ((unit = (Role) units.elementAt(i)) != null) {
                if (!unit.dead && unit.statusTimers[2] != 0) {
                    unit.hpDelta = Role.changeHp(unit, unit.poisonHp);
                    Role.setHitState(unit);
                    Role.changeSp(unit, 8);
                    unit.busy = true;
                    attackTargets.addElement(unit);
                    unit.fpDelta = 0;
                    unit.spDelta = 0;
                } else if (unit.hpDelta > 0 || unit.spDelta > 0 || unit.fpDelta > 0) {
                    Role.startHpDisplay(unit);
                    unit.busy = true;
                    attackTargets.addElement(unit);
                }
            }
        }
    }

    /**
     * attackTargets is emptied and refilled with companions and enemies, and turnLocked is cleared
     * so state 31 polls processStatusDeaths.
     */
    private void beginPlayerStatusPhase() {
        if (attackTargets == null) {
            attackTargets = new Vector();
        }
        attackTargets.removeAllElements();
        collectStatusUnits(GameMain.companions);
        collectStatusUnits(GameMain.enemies);
        turnLocked = false;
    }

    /**
     * Same as the companion version but collects mainCharacters and summons, for state 10.
     */
    private void beginEnemyStatusPhase() {
        if (attackTargets == null) {
            attackTargets = new Vector();
        }
        attackTargets.removeAllElements();
        collectStatusUnits(GameMain.mainCharacters);
        collectStatusUnits(GameMain.summons);
        turnLocked = false;
    }

    // Returns true while status effects are still animating
    private boolean processStatusDeaths(boolean enemyTurn) {
        // Any unit whose stateCode is not -1 is still animating and stops the scan. Survivors
        // passed before that point are dropped, so the list shrinks over frames. When everything
        // has settled, the remaining units are dead: they play effect 10, are killed and fire
        // triggers, and play moves to state 20 or 21, through events when queued.
        if (attackTargets == null) {
            attackTargets = new Vector();
        }
        boolean finished = true;
        for (int i = 0; i < attackTargets.size(); i++) {
            Role unit;
            if ((unit = (Role) attackTargets.elementAt(i)).stateCode != -1) {
                finished = false;
                break;
            }
            if (unit.hp > 0) {
                attackTargets.removeElementAt(i);
                i--;
            }
        }
        if (finished) {
            for (int i = 0; i < attackTargets.size(); i++) {
                Role unit = (Role) attackTargets.elementAt(i);
                Role.playEffects(unit, 10);
                Role.kill(unit);
                checkTriggers(null, unit, false);
            }
            if (!attackTargets.isEmpty()) {
                if (eventQueue.isEmpty()) {
                    if (enemyTurn) {
                        state = 21;
                    } else {
                        state = 20;
                    }
                } else {
                    if (enemyTurn) {
                        nextState = 21;
                    } else {
                        nextState = 20;
                    }
                    runNextEvent();
                }
            }
            return false;
        }
        return true;
    }

    /**
     * A unit is refreshed when it is alive and statusTimers[0] is zero or statusTimers[2] is set,
     * since the test reduces to that. Regeneration is a percentage: maxHp 300 with bonuses[25] of
     * 10 adds 30 hp. Counters are cleared and status timers tick for every unit, dead or not.
     */
    private void startTurn(Vector units) {
        if (units == null) {
            return;
        }
        for (int i = 0; i < units.size(); i++) {
            Role unit;
            if (!(unit = (Role) units.elementAt(i)).dead
                    && (unit.statusTimers[0] == 0 || unit.statusTimers[0] != 0 && unit.statusTimers[2] != 0)) {
                unit.actionsLeft = 1;
                unit.killActions = 0;
                Role.setActive(unit, true);
            }
            if (!unit.dead) {
                unit.spDelta = Role.changeMp(unit, unit.bonuses[14] * unit.maxMp / 100);
                unit.hpDelta = Role.changeHp(unit, unit.bonuses[25] * unit.maxHp / 100);
                unit.fpDelta = Role.changeSp(unit, unit.bonuses[26]);
            }
            unit.countersLeft = 0;
            Role.tickStatus(unit);
        }
    }

    /**
     * Closes a list for the other side's phase: no actions left, inactive, and 1 + bonuses[16]
     * counterattacks available. A bonus of 1 allows 2 counters.
     */
    private void endTurn(Vector units) {
        if (units == null) {
            return;
        }
        for (int i = 0; i < units.size(); i++) {
            Role unit;
            (unit = (Role) units.elementAt(i)).actionsLeft = 0;
            unit.killActions = 127;
            Role.setActive(unit, false);
            unit.countersLeft = (short) (1 + unit.bonuses[16]);
        }
    }

    /**
     * Used by state 0 and the hop states 23 and 24; states 1 and 9 compare against the timestamp
     * stored here.
     */
    public final void setStateDelayed(short newState) {
        this.state = newState;
        stateDelay = 2000L;
        stateTimestamp = System.currentTimeMillis();
    }

    /**
     * Handles the chosen action. A negative skill spends an action, re-keys the unit and tries an
     * adjacent chest; a chest that opens routes through hop state 28. Any other skill starts
     * targeting: the attack area is marked, the cursor goes to the first tile with targets when
     * autoCursor is set, dialog entries are set aside, and state 5 begins.
     */
    public final void onMoveChoice(short skill) {
        if (skill < 0) {
            selectedUnit.actionsLeft--;
            if (selectedUnit.actionsLeft <= 0) {
                Role.setActive(selectedUnit, false);
            } else {
                Role.setActive(selectedUnit, true);
            }
            if (targetId != null) {
                unitIndex.remove(targetId);
                unitIndex.put(new Short(selectedUnit.getId()), selectedUnit);
            }
            if (noneReady(GameMain.companions)) {
                endPhase("\u6211\u65b9\u56de\u5408\u7ed3\u675f", (short) 23);
                tryOpenChest(selectedUnit);
                deselectUnit(false);
            } else {
                state = 2;
                if (tryOpenChest(selectedUnit)) {
                    state = 28;
                    nextState = 2;
                }
                deselectUnit(false);
                focusFirstActive(GameMain.companions, 0);
                scrollToCursor();
            }
            holdAttack = false;
            return;
        }
        selectedUnit.actionId = skill;
        Role.markAttackArea(selectedUnit, mapView);
        noTargetInRange = true;
        byte[] shape;
        // When range entries 1 and 4 are both 0 and the unit's own tile yields targets, the own
        // tile is chosen first. Otherwise the first attack tile that yields targets is used, and
        // noTargetInRange stays true when none does.
        if ((shape = Role.getRangeInfo(selectedUnit, selectedUnit.actionId)) != null && shape[1] == 0 && shape[4] == 0
                && Role.getTargets(selectedUnit, selectedUnit.tileX, selectedUnit.tileY) != null) {
            if (autoCursor) {
                cursorPos[0] = selectedUnit.tileX;
                cursorPos[1] = selectedUnit.tileY;
                updateCursorMarkers();
            }
            noTargetInRange = false;
        }
        if (noTargetInRange) {
            for (int i = 0; i < selectedUnit.attackTiles.length; i += 2) {
                if (Role.getTargets(selectedUnit, selectedUnit.attackTiles[i], selectedUnit.attackTiles[i + 1]) != null) {
                    if (autoCursor) {
                        cursorPos[0] = selectedUnit.attackTiles[i];
                        cursorPos[1] = selectedUnit.attackTiles[i + 1];
                        updateCursorMarkers();
                    }
                    noTargetInRange = false;
                    break;
                }
            }
        }
        Role.showAreaAt(selectedUnit, mapView, cursorPos[0], cursorPos[1]);
        if (tempItems == null) {
            tempItems = new Vector();
        }
        for (int i = 0; i < GameMain.dialogs.queue.size(); i++) {
            tempItems.addElement(GameMain.dialogs.queue.elementAt(i));
        }
        GameMain.dialogs.closeAll();
        updateCursorMarkers();
        state = 5;
        holdAttack = skill != 0;
    }

    /**
     * Puts the unit back on the tile recorded at selection. Selecting it again redraws reach from
     * there, and state 30 returns to move selection.
     */
    public final void cancelMove() {
        Role.setTile(selectedUnit, mapView, selectPos[0], selectPos[1]);
        selectUnit(selectedUnit);
        GameMain.dialogs.closeAll();
        updateCursorMarkers();
        state = 30;
    }

    private boolean focusFirstActive(Vector units, int start) {
        return focusNextActive(units, start, false);
    }

    // Moves the cursor to the next unit that can still act, wrapping around the list
    private boolean focusNextActive(Vector units, int start, boolean backwards) {
        // start may be one step outside the list; index -1 and index size are wrapped before use.
        // With 4 units, a backward start of -1 checks 3, 2, 1, 0, and a forward start of 4 checks
        // 0, 1, 2, 3. When none can act, or units is null, it returns false and the cursor is left
        // unchanged.
        if (units != null) {
            if (backwards) {
                int index = start;
                for (int n = 0; n < units.size(); n++) {
                    if (index < 0) {
                        index = units.size() - 1;
                    }
                    Role unit;
                    if ((unit = (Role) units.elementAt(index)).canAct) {
                        cursorPos[0] = unit.tileX;
                        cursorPos[1] = unit.tileY;
                        updateCursorMarkers();
                        return true;
                    }
                    index--;
                }
                return false;
            }
            int index = start;
            for (int n = 0; n < units.size(); n++) {
                if (index >= units.size()) {
                    index = 0;
                }
                Role unit;
                if ((unit = (Role) units.elementAt(index)).canAct) {
                    cursorPos[0] = unit.tileX;
                    cursorPos[1] = unit.tileY;
                    updateCursorMarkers();
                    return true;
                }
                index++;
            }
            return false;
        }
        return false;
    }

    /**
     * Trigger kind 1 fires when the victim is dead with id trigger[2] and trigger[1] is -1 or
     * equals the attacker's id. Kind 3 fires when turnStart is true and turnCount equals
     * trigger[1]. Each trigger's action sits at the same index in triggerActions.
     */
    private void checkTriggers(Role attacker, Role victim, boolean turnStart) {
        for (int i = 0; i < mapData.triggers[mapData.stage].length; i++) {
            short[] trigger;
            switch ((trigger = mapData.triggers[mapData.stage][i])[0]) {
                case 1:
                    if (trigger[1] != -1 && (attacker == null || attacker.id != trigger[1]) || victim == null
                            || !victim.dead || victim.id != trigger[2]) {
                        break;
                    }
                    runTriggerAction(i, victim);
                    break;
                case 3:
                    if (turnStart && turnCount == trigger[1]) {
                        runTriggerAction(i, null);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Action 1 queues an event when character action[1] exists and sets nextState 2 after
     * runNextEvent, so callers wanting another return state assign it afterwards. Action 2 removes
     * an existing character and counts it in extraKills.
     */
    private void runTriggerAction(int index, Role unit) {
        short[] action;
        if ((action = mapData.triggerActions[mapData.stage][index]) != null) {
            switch (action[0]) {
                case 1:
                    if (eventQueue == null) {
                        eventQueue = new Vector();
                    }
                    if (GameMain.findCharacter(action[1]) != null) {
                        short[] event = {action[1], action[2], action[3]};
                        eventQueue.addElement(event);
                        runNextEvent();
                        nextState = 2;
                        return;
                    }
                    break;
                case 2:
                    {
                        Role target;
                        if ((target = GameMain.findCharacter(action[1])) != null) {
                            GameMain.removeCharacter(target.id);
                            extraKills++;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Drops leading entries for which setStageState returns no script. The first entry that yields
     * a script becomes StageManager.current and stays at the head while state 25 runs it. With
     * nothing runnable, the queue ends up empty and state is left unchanged.
     */
    public final void runNextEvent() {
        while (!eventQueue.isEmpty()) {
            short[] event;
            TextData script;
            if ((script = StageManager.setStageState((event = (short[]) eventQueue.elementAt(0))[0], event[1], event[2])) != null) {
                StageManager.current = script;
                state = 25;
                return;
            }
            eventQueue.removeElementAt(0);
        }
    }

    /**
     * Lose conditions are checked before win conditions. Either outcome applies its result list,
     * clears isTrial, removes every treasure box and empties the automatic queue. The return of
     * true tells callers to stop choosing a next unit; only result op 0 changes state here.
     */
    public final boolean checkBattleEnd() {
        int result;
        if ((result = evaluateConditions()) == 0) {
            applyResults(loseResults);
            GameMain.isTrial = false;
            if (GameMain.treasureBoxes != null) {
                for (int i = 0; i < GameMain.treasureBoxes.length; i++) {
                    GameMain.removeCharacter(GameMain.treasureBoxes[i].id);
                }
            }
            clearSelection();
            return true;
        }
        if (result == 1) {
            applyResults(winResults);
            GameMain.isTrial = false;
            if (GameMain.treasureBoxes != null) {
                for (int i = 0; i < GameMain.treasureBoxes.length; i++) {
                    GameMain.removeCharacter(GameMain.treasureBoxes[i].id);
                }
            }
            clearSelection();
            return true;
        }
        return false;
    }

    /**
     * Every companion is reset and the cursor markers leave the board first. Result opcodes: 0
     * goes to game over with music track 0; 1 completes a quest; 2 adds a member; 3 opens a world
     * map node (2 arguments); 4 raises a unit to a level; 5 adds an item amount; 6 and 7 enable or
     * disable an unlock.
     */
    private void applyResults(short[] results) {
        for (int i = 0; i < GameMain.companions.size(); i++) {
            Role.resetAll((Role) GameMain.companions.elementAt(i));
        }
        if (results != null) {
            if (cursorSprites != null) {
                mapView.board.removeMarker(cursorSprites[0]);
                mapView.board.removeMarker(cursorSprites[1]);
            }
            int i = 0;
            while (true) {
                if (i >= results.length) {
                    return;
                }
                switch (results[i]) {
                    case 0:
                        state = 18;
                        if (GameMain.musicOn) {
                            GameMain.audioPlayer.reset();
                            GameMain.audioPlayer.play(0, 0);
                            GameMain.audioPlayer.start();
                        }
                        GameCanvas.clearPressedKeys();
                        i++;
                        continue;
                    case 1:
                        QuestManager.completeQuest(results[i + 1]);
                        i += 2;
                        continue;
                    case 2:
                        GameMain.addMember(results[i + 1]);
                        i += 2;
                        continue;
                    case 3:
                        GameMain.openWorldMapNode(results[i + 1], results[i + 2]);
                        i += 3;
                        continue;
                    case 4:
                        {
                            Role unit;
                            if ((unit = GameMain.findCharacter(results[i + 1])) != null && unit.level < results[i + 2]) {
                                // Adds the experience that, counting 100 per level, reaches the
                                // start of the target level. A unit at level 3 with exp 40 and
                                // target 5 gets (5-3-1)*100 + 100 - 40 = 160.
                                Role.addExp(unit, (short) ((results[i + 2] - unit.level - 1) * 100 + 100 - unit.exp));
                            }
                            i += 3;
                            continue;
                        }
                    case 5:
                        {
                            ItemEffectManager.addAmount(results[i + 1], results[i + 2], null);
                            i += 3;
                            continue;
                        }
                    case 6:
                        Unlocks.enable(results[i + 1]);
                        i += 2;
                        continue;
                    case 7:
                        Unlocks.disable(results[i + 1]);
                        i += 2;
                        continue;
                    default:
                        i++;
                        continue;
                }
            }
        }
    }

    /**
     * Returns 0 for a loss, 1 for a win and -1 while neither set holds.
     */
    private int evaluateConditions() {
        if (checkCondition(loseCheckData)) {
            return 0;
        }
        if (checkCondition(winCheckData)) {
            return 1;
        }
        return -1;
    }

    // data[0] == 1 combines the sub-conditions with OR, otherwise with AND
    private boolean checkCondition(short[] data) {
        // Null data, or data with no sub-conditions, gives false. The first sub-condition sets the
        // result, and later ones are folded in with OR or AND according to data[0].
        if (data == null) {
            return false;
        }
        boolean anyMode = data[0] == 1;
        int pos = 1;
        boolean result = false;
        boolean first = true;
        while (pos < data.length) {
            boolean met = false;
            switch (data[pos]) {
                case 0:
                    // Op 0 means the whole group is dead, op 1 means none of it is, and op 5 means
                    // at least one member is. Groups 1 to 4 are mainCharacters, companions,
                    // enemies and summons.
                    met = allDeadInGroup(data[pos + 1]);
                    pos += 2;
                    break;
                case 1:
                    met = !anyDeadInGroup(data[pos + 1]);
                    pos += 2;
                    break;
                case 2:
                    {
                        Role unit;
                        // Op 2 counts an absent character as defeated, while op 3 needs the
                        // character present and alive.
                        if ((unit = (Role) GameMain.charactersById.get(new Short(data[pos + 1]))) != null) {
                            met = unit.dead;
                        } else {
                            met = true;
                        }
                        pos += 2;
                        break;
                    }
                case 3:
                    {
                        Role unit;
                        if ((unit = (Role) GameMain.charactersById.get(new Short(data[pos + 1]))) != null) {
                            met = !unit.dead;
                        } else {
                            met = false;
                        }
                        pos += 2;
                        break;
                    }
                case 4:
                    // Op 4 with mode 0 is met once turnCount exceeds the limit; any other mode is
                    // met while turnCount is at most the limit. For [4, 0, 10], turn 11 is met and
                    // turn 10 is not.
                    if (data[pos + 1] == 0) {
                        if (turnCount <= data[pos + 2]) {
                            met = false;
                        } else {
                            met = true;
                        }
                    } else if (turnCount > data[pos + 2]) {
                        met = false;
                    } else {
                        met = true;
                    }
                    pos += 3;
                    break;
                case 5:
                    met = anyDeadInGroup(data[pos + 1]);
                    pos += 2;
                    break;
                case 6:
                    {
                        // Op 6 with mode 0 tests a group: data[pos+2] == 0 needs any member on a
                        // listed tile, anything else needs every member on one, and an empty group
                        // leaves it false. Layout: group at pos+3, tile count at pos+4, col,row
                        // pairs from pos+5, so two tiles take 9 shorts. Other modes test one
                        // character, with its id at pos+2, count at pos+3 and pairs from pos+4.
                        if (data[pos + 1] == 0) {
                            Vector group = null;
                            switch (data[pos + 3]) {
                                case 1:
                                    group = GameMain.mainCharacters;
                                    break;
                                case 2:
                                    group = GameMain.companions;
                                    break;
                                case 3:
                                    group = GameMain.enemies;
                                    break;
                                case 4:
                                    group = GameMain.summons;
                                    break;
                                default:
                                    break;
                            }
                            if (data[pos + 2] == 0) {
                                for (int k = 0; k < group.size(); k++) {
                                    Role unit = (Role) group.elementAt(k);
                                    for (int c = pos + 5; c < pos + 5 + data[pos + 4] * 2; c += 2) {
                                        if (unit.tileX == data[c] && unit.tileY == data[c + 1]) {
                                            met = true;
                                            break;
                                        }
                                    }
                                    if (met) {
                                        break;
                                    }
                                }
                            } else {
                                for (int k = 0; k < group.size(); k++) {
                                    Role unit = (Role) group.elementAt(k);
                                    boolean inside = false;
                                    for (int c = pos + 5; c < pos + 5 + data[pos + 4] * 2; c += 2) {
                                        if (unit.tileX == data[c] && unit.tileY == data[c + 1]) {
                                            inside = true;
                                            break;
                                        }
                                    }
                                    if (!inside) {
                                        met = false;
                                        break;
                                    }
                                    met = true;
                                }
                            }
                            pos += 5 + data[pos + 4] * 2;
                            break;
                        }
                        Role unit;
                        if ((unit = GameMain.findCharacter(data[pos + 2])) != null) {
                            for (int c = pos + 4; c < pos + 4 + data[pos + 3] * 2; c += 2) {
                                if (unit.tileX == data[c] && unit.tileY == data[c + 1]) {
                                    met = true;
                                    break;
                                }
                            }
                        }
                        pos += 4 + data[pos + 3] * 2;
                        break;
                    }
                default:
                    pos++;
                    break;
            }
            if (first) {
                result = met;
                first = false;
                continue;
            }
            if (anyMode) {
                result |= met;
                continue;
            }
            result &= met;
        }
        return result;
    }

    /**
     * Unknown group ids count as true, as does a null list in anyDead.
     */
    private boolean anyDeadInGroup(short group) {
        switch (group) {
            case 1:
                return anyDead(GameMain.mainCharacters);
            case 2:
                return anyDead(GameMain.companions);
            case 3:
                return anyDead(GameMain.enemies);
            case 4:
                return anyDead(GameMain.summons);
            default:
                return true;
        }
    }

    private boolean anyDead(Vector units) {
        if (units != null) {
            for (int i = 0; i < units.size(); i++) {
                Role unit;
                if ((unit = (Role) units.elementAt(i)).dead) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Unknown group ids and null lists count as all dead; an empty list is also all dead.
     */
    private boolean allDeadInGroup(short group) {
        switch (group) {
            case 1:
                return allDead(GameMain.mainCharacters);
            case 2:
                return allDead(GameMain.companions);
            case 3:
                return allDead(GameMain.enemies);
            case 4:
                return allDead(GameMain.summons);
            default:
                return true;
        }
    }

    private boolean allDead(Vector units) {
        if (units != null) {
            for (int i = 0; i < units.size(); i++) {
                Role unit;
                if (!(unit = (Role) units.elementAt(i)).dead) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * True for a null or empty list, or when no member has canAct. Phase-ending checks rely on
     * this.
     */
    private boolean noneReady(Vector units) {
        if (units != null) {
            for (int i = 0; i < units.size(); i++) {
                Role unit;
                if ((unit = (Role) units.elementAt(i)).canAct) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * A null unit is ignored and keeps the current selection. The previous unit's highlights are
     * cleared before switching. Hidden kind 2 boxes are registered when the new unit's bonuses[29]
     * is set, skipping boxes already in charactersById, and are removed otherwise. Reach is then
     * marked from the unit's tile.
     */
    private void selectUnit(Role unit) {
        if (unit != null) {
            selectPos[0] = unit.tileX;
            selectPos[1] = unit.tileY;
            if (this.selectedUnit != null) {
                Role.clearHighlight(this.selectedUnit, mapView);
                Role.hideEffectArea(this.selectedUnit, mapView);
                Role.hideAttackRange(this.selectedUnit, mapView);
            }
            this.selectedUnit = unit;
            // Units with attribute 29 can see hidden chests
            if (this.selectedUnit.bonuses[29] != 0) {
                if (GameMain.treasureBoxes != null) {
                    for (int i = 0; i < GameMain.treasureBoxes.length; i++) {
                        if (GameMain.treasureBoxes[i].kind == 2 && !GameMain.treasureBoxes[i].flipped
                                && !GameMain.charactersById.contains(GameMain.treasureBoxes[i])) {
                            Role.setPosition(GameMain.treasureBoxes[i], GameMain.treasureBoxes[i].spawn[1],
                                    GameMain.treasureBoxes[i].spawn[2], 0, GameMain.treasureBoxes[i].spawn[0]);
                            Role.updateScreenPos(GameMain.treasureBoxes[i], GameMain.currentMap);
                            GameMain.registerCharacter(GameMain.treasureBoxes[i], true);
                        }
                    }
                }
            } else if (GameMain.treasureBoxes != null) {
                for (int i = 0; i < GameMain.treasureBoxes.length; i++) {
                    if (GameMain.treasureBoxes[i].kind == 2 && !GameMain.treasureBoxes[i].flipped) {
                        GameMain.removeCharacter(GameMain.treasureBoxes[i].id);
                    }
                }
            }
            Role.markReach(this.selectedUnit, mapView, unitIndex);
        }
    }

    /**
     * Hides kind 2 boxes that this unit had revealed and clears its highlight. With refocus, the
     * cursor and camera move back to the unit.
     */
    private void deselectUnit(boolean refocus) {
        if (selectedUnit != null) {
            if (selectedUnit.bonuses[29] != 0 && GameMain.treasureBoxes != null) {
                for (int i = 0; i < GameMain.treasureBoxes.length; i++) {
                    if (GameMain.treasureBoxes[i].kind == 2 && !GameMain.treasureBoxes[i].flipped) {
                        GameMain.removeCharacter(GameMain.treasureBoxes[i].id);
                    }
                }
            }
            Role.clearHighlight(selectedUnit, mapView);
            if (refocus) {
                focusOn(selectedUnit);
            }
            selectedUnit = null;
        }
    }

    /**
     * Centres the camera on the unit's pixel position rather than on the marker.
     */
    private void focusOn(Role unit) {
        if (unit != null) {
            cursorPos[0] = unit.tileX;
            cursorPos[1] = unit.tileY;
            updateCursorMarkers();
            GameMain.centerCamera(unit.pixelX, unit.pixelY, false);
        }
    }

    /**
     * Adds back the 17 and 11 px offsets from updateCursorMarkers to centre on the tile point.
     * Does nothing before the markers exist.
     */
    private void scrollToCursor() {
        if (cursorSprites != null) {
            GameMain.centerCamera(cursorSprites[0].x + 17, cursorSprites[0].y + 11, false);
        }
    }

    /**
     * Searches mainCharacters, then companions, then enemies, and returns the first unit on the
     * tile; summons are not searched.
     */
    private Role unitAt(int col, int row) {
        for (int i = 0; i < GameMain.mainCharacters.size(); i++) {
            Role unit;
            if ((unit = (Role) GameMain.mainCharacters.elementAt(i)).tileX == col && unit.tileY == row) {
                return unit;
            }
        }
        for (int i = 0; i < GameMain.companions.size(); i++) {
            Role unit;
            if ((unit = (Role) GameMain.companions.elementAt(i)).tileX == col && unit.tileY == row) {
                return unit;
            }
        }
        for (int i = 0; i < GameMain.enemies.size(); i++) {
            Role unit;
            if ((unit = (Role) GameMain.enemies.elementAt(i)).tileX == col && unit.tileY == row) {
                return unit;
            }
        }
        return null;
    }

    // Returns true when the cursor moved this frame
    private boolean handleCursorKeys() {
        // Keys 1 and 2 move index 1 down and up within 0..width-1, and keys 4 and 8 move index 0
        // within 0..height-1. Only the first pressed key in that order acts each frame. Without
        // movement, hoverUnit is refreshed from the cursor tile.
        if (!GameCanvas.isKeyDownDebounced(1) && !GameCanvas.isKeyTapped(1)) {
            if (!GameCanvas.isKeyDownDebounced(2) && !GameCanvas.isKeyTapped(2)) {
                if (!GameCanvas.isKeyDownDebounced(4) && !GameCanvas.isKeyTapped(4)) {
                    if (!GameCanvas.isKeyDownDebounced(8) && !GameCanvas.isKeyTapped(8)) {
                        hoverUnit = unitAt(cursorPos[0], cursorPos[1]);
                        return false;
                    }
                    cursorPos[0] = cursorPos[0] >= mapView.board.height - 1 ? mapView.board.height - 1 : cursorPos[0] + 1;
                    updateCursorMarkers();
                    scrollToCursor();
                    stateTimestamp = System.currentTimeMillis();
                    return true;
                }
                cursorPos[0] = cursorPos[0] <= 0 ? 0 : cursorPos[0] - 1;
                updateCursorMarkers();
                scrollToCursor();
                stateTimestamp = System.currentTimeMillis();
                return true;
            }
            cursorPos[1] = cursorPos[1] >= mapView.board.width - 1 ? mapView.board.width - 1 : cursorPos[1] + 1;
            updateCursorMarkers();
            scrollToCursor();
            stateTimestamp = System.currentTimeMillis();
            return true;
        }
        cursorPos[1] = cursorPos[1] <= 0 ? 0 : cursorPos[1] - 1;
        updateCursorMarkers();
        scrollToCursor();
        stateTimestamp = System.currentTimeMillis();
        return true;
    }

    /**
     * Clears the 320x240 screen and draws the map at the camera position, stored in thousandths of
     * a pixel and hence divided by 1000, plus the move offset. It then adds the overlay for the
     * current state, the reward line and the menu button, and draws dialogs last in interactive
     * states.
     */
    public final void paint(Graphics graphics) {
        boolean infoAtBottom = false;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        mapView.draw(graphics, GameMain.cameraX / 1000 + GameMain.moveDx, GameMain.cameraY / 1000 + GameMain.moveDy);
        if (state != 0 && state != 1 && state != 9 && state != 31 && state != 3 && state != 27 && state != 18
                && state != 19 && !GameMain.isInputLocked()) {
            Asset.drawAsset(graphics, 716, 0, 88, 1, -1, 0, 0);
            Asset.drawAsset(graphics, 716, 0, 67, 0, -1, 0, 0);
        }
        switch (state) {
            case 0:
                drawIntro(graphics);
                break;
            case 1:
                drawBanner(graphics, "", 1889766, 0, 150);
                break;
            case 2:
                if (!GameMain.isInputLocked()) {
                    if (GameMain.companions.size() > 1) {
                        Asset.drawAsset(graphics, 716, 0, 109, 2, -1, 0, 0);
                        Asset.drawAsset(graphics, 716, 0, 130, 3, -1, 0, 0);
                    }
                    Asset.drawAsset(graphics, 716, 0, 151, 6, -1, 0, 0);
                }
                if (hoverUnit != null) {
                    // A unit drawn above screen y 157 gets the panel at y 183, otherwise at the
                    // top. A unit at screen y 100 puts the panel at the bottom, and infoAtBottom
                    // then moves the reward line to the top.
                    if (hoverUnit.screenY() - GameMain.cameraY / 1000 < 157) {
                        drawUnitInfo(graphics, hoverUnit, 0, 183);
                        infoAtBottom = true;
                    } else {
                        drawUnitInfo(graphics, hoverUnit, 0, 0);
                    }
                }
                // Hint icons at the bottom are drawn only with no dialog open and no unit
                // selected.
                if (GameMain.dialogs.queue != null && GameMain.dialogs.queue.size() != 0
                        || selectedUnit != null) {
                    break;
                }
                Asset.drawAsset(graphics, 716, 0, 219, 5, -1, 0, 0);
                if (!GameMain.isInputLocked()) {
                    Asset.drawAsset(graphics, 716, 285, 219, 4, -1, 0, 0);
                    if (GameMain.shopEnabled) {
                        cursorAnim.update();
                        cursorAnim.setPosition(300, 240);
                        cursorAnim.draw(graphics, 0);
                    }
                }
                break;
            case 3:
                if (dialog != null) {
                    if (dialog.playing) {
                        dialog.draw(graphics, 0);
                    }
                    break;
                }
                drawBanner(graphics, caption, 65535, 0, 180);
                if (GameMain.dialogs.queue != null && GameMain.dialogs.queue.size() != 0) {
                    GameMain.dialogs.paint(graphics, 0, 0);
                }
                break;
            case 5:
                Hud.drawNoIcon(graphics, 320, 240, 40);
                if (hoverUnit != null) {
                    if (hoverUnit.screenY() - GameMain.cameraY / 1000 < 157) {
                        drawUnitInfo(graphics, hoverUnit, 0, 183);
                        infoAtBottom = true;
                        break;
                    }
                    drawUnitInfo(graphics, hoverUnit, 0, 0);
                }
                break;
            case 6:
                Role.drawEffects(graphics, selectedUnit, GameMain.cameraX / 1000, GameMain.cameraY / 1000);
                if (showHoverInfo) {
                    if (hoverUnit.screenY() - GameMain.cameraY / 1000 < 157) {
                        drawUnitInfo(graphics, hoverUnit, 0, 183);
                        infoAtBottom = true;
                        break;
                    }
                    drawUnitInfo(graphics, hoverUnit, 0, 0);
                }
                break;
            case 8:
                if (showHoverInfo) {
                    if (hoverUnit.screenY() - GameMain.cameraY / 1000 < 157) {
                        drawUnitInfo(graphics, hoverUnit, 0, 183);
                        infoAtBottom = true;
                        break;
                    }
                    drawUnitInfo(graphics, hoverUnit, 0, 0);
                }
                break;
            case 9:
                drawBanner(graphics, "", 14248505, 0, 150);
                break;
            case 14:
                if (showHoverInfo) {
                    if (hoverUnit.screenY() - GameMain.cameraY / 1000 < 157) {
                        drawUnitInfo(graphics, hoverUnit, 0, 183);
                        infoAtBottom = true;
                        break;
                    }
                    drawUnitInfo(graphics, hoverUnit, 0, 0);
                }
                break;
            case 18:
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 320, 240);
                    int[] size = Hud.measureText(GameMain.gameOverText, GameMain.charWidth, GameMain.lineHeight, 2, 320);
                    Hud.drawTextBlock(graphics, GameMain.gameOverText, 0, GameMain.gameOverText.length(),
                            GameMain.charWidth, GameMain.lineHeight, 2, 1048575, (320 - size[0]) / 2, (240 - size[1]) / 2,
                            320);
                    if (GameMain.dialogs.queue != null && GameMain.dialogs.queue.size() != 0) {
                        GameMain.dialogs.paint(graphics, 0, 0);
                    }
                    break;
                }
            case 19:
            case 27:
                if (GameMain.dialogs.queue != null && GameMain.dialogs.queue.size() != 0) {
                    GameMain.dialogs.paint(graphics, 0, 0);
                }
                break;
            case 22:
                Role.drawEffects(graphics, actingUnit, GameMain.cameraX / 1000, GameMain.cameraY / 1000);
                if (showHoverInfo) {
                    if (hoverUnit.screenY() - GameMain.cameraY / 1000 < 157) {
                        drawUnitInfo(graphics, hoverUnit, 0, 183);
                        infoAtBottom = true;
                        break;
                    }
                    drawUnitInfo(graphics, hoverUnit, 0, 0);
                }
                break;
            case 25:
                StageManager.paintText(graphics, 0, 170, 320, 70, Asset.getSprite(338));
                break;
            case 26:
                drawBriefing(graphics);
                break;
            case 29:
            case 30:
                Hud.drawNoIcon(graphics, 320, 240, 40);
                if (!GameMain.isInputLocked() && GameMain.companions.size() > 1) {
                    Asset.drawAsset(graphics, 716, 0, 109, 2, -1, 0, 0);
                    Asset.drawAsset(graphics, 716, 0, 130, 3, -1, 0, 0);
                }
                break;
            default:
                break;
        }
        // Starts timing on the first frame the reward line is drawn and shows it for 1500 ms on a
        // strip sized from floatingTextSize, at the bottom unless the info panel is there.
        if (floatingText != null) {
            if (floatingTextStart == 0L) {
                floatingTextStart = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - floatingTextStart <= 1500L) {
                int textY = infoAtBottom ? 0 : 240 - floatingTextSize[1] - 1;
                Hud.drawTiled(graphics, (short) 338, 0, textY, 320, floatingTextSize[1] + 2);
                Hud.drawOutlinedText(graphics, floatingText, 0, floatingText.length(), GameMain.charWidth, GameMain.lineHeight, 1,
                        11138808, 0, (320 - floatingTextSize[0]) / 2, textY + 1, 320, null);
            } else {
                floatingText = null;
            }
        }
        GameMain.drawMenuButton(graphics);
        if (state != 0 && state != 1 && state != 9 && state != 31 && state != 3 && state != 27 && state != 18
                && state != 19 && GameMain.dialogs.queue != null
                && GameMain.dialogs.queue.size() != 0) {
            GameMain.dialogs.paint(graphics, 0, 0);
        }
    }

    /**
     * Line counts use ceiling division. panelWidth starts at 320 - 14 = 306, so each line holds
     * 288 / charWidth characters: 24 when charWidth is 12, and a 50-character text then needs 3
     * lines. The height adds two title rows, a third of the title image each, plus rows for both
     * texts; panelWidth is then widened to 320 for drawing.
     */
    public final void layoutBriefing() {
        Frame titles = ResourceCache.loadImageResource(100, false);
        panelX = 0;
        padding = 2;
        leftInset = 4;
        textInset = leftInset + 10;
        panelWidth = 320 - (panelX + textInset);
        int winLines = 0;
        int loseLines = 0;
        int charsPerLine = (panelWidth - textInset - leftInset) / GameMain.charWidth;
        if (mapData != null) {
            winLines = mapData.winTexts[mapData.stage].length() / charsPerLine
                    + (mapData.winTexts[mapData.stage].length() % charsPerLine != 0 ? 1 : 0);
            loseLines = mapData.loseTexts[mapData.stage].length() / charsPerLine
                    + (mapData.loseTexts[mapData.stage].length() % charsPerLine != 0 ? 1 : 0);
        }
        panelHeight = (titles.height / 3 + padding) * 2 + (GameMain.dialogs.rowHeight + padding) * (winLines + loseLines)
                + padding;
        panelY = (240 - panelHeight) / 2;
        panelWidth = 320;
    }

    /**
     * The title image holds three stacked strips, and the top two are used as headers. The second
     * header goes below the win text, using the text height returned by drawOutlinedText plus one
     * line and padding.
     */
    private void drawBriefing(Graphics graphics) {
        graphics.setColor(6439225);
        graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
        graphics.setColor(4927770);
        graphics.drawRect(panelX - 2, panelY - 2, panelWidth + 3, panelHeight + 3);
        graphics.setColor(44799);
        graphics.drawRect(panelX - 1, panelY - 1, panelWidth + 1, panelHeight + 1);
        Image titles = ResourceCache.loadImageResource(100, false).image;
        int titleY = panelY + padding;
        Asset.drawImageRegion(graphics, titles, 0, 0, titles.getWidth(), titles.getHeight() / 3, 0, panelX + leftInset,
                titleY, 0);
        int winY = titleY + (titles.getHeight() / 3 + padding);
        String winText = mapData.winTexts[mapData.stage];
        graphics.setColor(15162906);
        int loseTitleY = Hud.drawOutlinedText(graphics, winText, 0, winText.length(), GameMain.charWidth, GameMain.lineHeight,
                padding, 15162906, 0, panelX + textInset, winY, 320 - (panelX + textInset), null)[1]
                + GameMain.lineHeight + padding;
        Asset.drawImageRegion(graphics, titles, 0, titles.getHeight() / 3, titles.getWidth(), titles.getHeight() / 3, 0,
                panelX + leftInset, loseTitleY, 0);
        int loseY = loseTitleY + (titles.getHeight() / 3 + padding);
        String loseText = mapData.loseTexts[mapData.stage];
        graphics.setColor(1426804);
        Hud.drawOutlinedText(graphics, loseText, 0, loseText.length(), GameMain.charWidth, GameMain.lineHeight, padding,
                1426804, 0, panelX + textInset, loseY, 320 - (panelX + textInset), null);
    }

    /**
     * Centres text by character count. Six characters at charWidth 12 start at x = (320 - 72) / 2
     * = 124. The strip is lineHeight + 10 tall, with two outlines.
     */
    private void drawBanner(Graphics graphics, String text, int color, int x, int y) {
        graphics.setColor(6439225);
        graphics.fillRect(x, y, 320, GameMain.lineHeight + 10);
        graphics.setColor(4927770);
        graphics.drawRect(x - 2, y - 2, 323, GameMain.lineHeight + 10 + 3);
        graphics.setColor(44799);
        graphics.drawRect(x - 1, y - 1, 321, GameMain.lineHeight + 10 + 1);
        graphics.setColor(color);
        Hud.drawOutlinedText(graphics, text, 0, text.length(), GameMain.charWidth, GameMain.lineHeight, 0, color, 0,
                x + (320 - text.length() * GameMain.charWidth) / 2, y + 5, 320, null);
    }

    /**
     * A non-null unit outside team 2 gets nothing. Otherwise gold and pending item bonuses are
     * added to the game, summarised in floatingText (null when empty) and flushed. The result is
     * always false, so callers testing !showRewards continue in the same frame.
     */
    private boolean showRewards(Role unit) {
        if (unit != null && unit.team != 2) {
            return false;
        }
        StringBuffer buffer = new StringBuffer();
        if (Role.goldGained != 0) {
            GameMain.gold += Role.goldGained;
            buffer.append("");
            buffer.append(Role.goldGained);
            buffer.append('\uff01');
            Role.goldGained = 0;
        }
        for (int i = 0; i < ItemEffectManager.pendingBonuses.size(); i++) {
            short[] item = (short[]) ItemEffectManager.pendingBonuses.elementAt(i);
            buffer.append(ItemEffectManager.getName(item[0]));
            buffer.append('\uff0b');
            buffer.append(item[1]);
            buffer.append('\uff01');
            ItemEffectManager.addAmount(item[0], item[1], null);
        }
        ItemEffectManager.flushPending();
        floatingText = null;
        floatingText = buffer.length() != 0 ? buffer.toString() : null;
        floatingTextStart = 0L;
        floatingTextSize = Hud.measureText(floatingText, GameMain.charWidth, GameMain.lineHeight, 1, 320);
        return false;
    }

    /**
     * Checks tiles from tilesInRange around the unit for an unflipped box, meaning an entry with a
     * negative id. Kind 0 opens, kind 1 opens only when GameMain.isCharged() holds, and other
     * visible kinds show a locked message. All three return true. A kind 2 box opens only for a
     * unit with bonuses[29] and is then removed; otherwise scanning continues.
     */
    public final boolean tryOpenChest(Role unit) {
        int[] cells;
        if ((cells = Role.tilesInRange(unit, (byte) 0, 0, 1, unit.tileX, unit.tileY)) != null) {
            for (int i = 0; i < cells.length; i += 2) {
                Role found;
                SpriteObject box;
                if ((found = (Role) GameMain.charactersByPos.get(new Short(GameMain.currentMap.board.tileIndex(cells[i], cells[i + 1])))) != null
                        && found.id < 0
                        && !(box = (SpriteObject) found).flipped) {
                    if (box.kind != 2) {
                        if (box.kind != 0 && (box.kind != 1 || !GameMain.isCharged())) {
                            GameMain.dialogs.showDialog((short) -1, (short) 0, (short) 0, (short) 0,
                                    "\u5b9d\u7bb1\u7d27\u7d27\u9501\u7740\uff0c\u65e0\u6cd5\u6253\u5f00", 4927770,
                                    (byte) 0, (byte) -1, null);
                        } else if (ItemEffectManager.applyEffects(box.timeline, true, true, false)) {
                            GameMain.activateNpc(box.id);
                        }
                        return true;
                    }
                    if (unit.bonuses[29] != 0 && ItemEffectManager.applyEffects(box.timeline, true, true, false)) {
                        GameMain.activateNpc(box.id);
                        GameMain.removeCharacter(box.id);
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Centres sprite 103 vertically: a frame height of 60 gives introY (240 - 60 - 4) / 2 = 88,
     * with the sprite at y 90. Also lays out the briefing panel that drawIntro shows after the
     * animation.
     */
    private void startIntro() {
        introSprite = new Sprite(103, 0, 0);
        introStart = System.currentTimeMillis();
        introPosX = 0;
        introPosY = 320;
        introY = (240 - introSprite.frameHeight - 4) / 2;
        introSprite.setPosition(160, introY + 2);
        layoutBriefing();
    }

    /**
     * Disposes the intro sprite and drops image resource 100, the title strips loaded by
     * layoutBriefing.
     */
    private void releaseIntro() {
        if (introSprite != null) {
            introSprite.dispose();
            introSprite = null;
        }
        ResourceCache.cache.remove(new Integer(100));
    }

    // Returns true while the intro is still sliding in or animating
    private boolean updateIntro() {
        if (introPosX == 320 && introPosY == 0) {
            if (introSprite.playing) {
                introSprite.update();
                return true;
            }
            return false;
        }
        // Hud.ease works in thousandths, so 0 to 320000 becomes 0 to 320 px. The second ease runs
        // the opposite way with the offset and speed negated.
        introPosX = Hud.ease(0, 320000, introStart, introTimeOffset, introSpeed) / 1000;
        introPosY = Hud.ease(320000, 0, introStart, -introTimeOffset, -introSpeed) / 1000;
        // The sprite animation starts once, on the frame both positions reach their end values.
        if (introPosX == 320 && introPosY == 0) {
            introSprite.play(0, 1);
        }
        return true;
    }

    /**
     * Nothing is drawn during the slide; the sprite shows while it plays, then the briefing panel.
     */
    private void drawIntro(Graphics graphics) {
        if (introPosX == 320 && introPosY == 0) {
            introSprite.draw(graphics, 0);
            if (!introSprite.playing) {
                drawBriefing(graphics);
            }
        }
    }

    /**
     * Static, so it updates the scene held in GameMain.instance.battleScene rather than the
     * receiver.
     */
    public static final void setStatusUnit(Role unit) {
        GameMain.instance.battleScene.hoverUnit = unit;
    }

    /**
     * Always returns false, so callers' !resetPreview() tests pass and the call only clears the
     * preview values after the action animation.
     */
    public static final boolean resetPreview() {
        previewExp = 0;
        previewSp = 0;
        previewMp = 0;
        previewHp = 0;
        showHoverInfo = false;
        return false;
    }

    /**
     * Draws a 40 px panel plus a 17 px status strip. Team 1 units use portrait sheet 14, others
     * sheet 13, and ids below 512 use column 0. Bars show the value before the action: hp 65 with
     * previewHp -15 shows 80 and the delta. Values above 9999 are drawn as four placeholder
     * glyphs.
     */
    public static final void drawUnitInfo(Graphics graphics, Role unit, int x, int y) {
        if (Hud.numberImages == null) {
            Hud.loadNumberImages();
        }
        Hud.drawTiled(graphics, (short) 338, x + 0, y + 0, 320, 40);
        graphics.setColor(8609061);
        graphics.fillRect(x + 0, y + 0 + 40, 320, 17);
        Image portrait;
        if (unit.team == 1) {
            portrait = ResourceCache.loadImageResource(14, false).getImage(1);
        } else {
            portrait = ResourceCache.loadImageResource(13, false).getImage(0);
        }
        Asset.drawImageRegion(graphics, portrait, unit.id < 512 ? 0 : unit.portraitIndex * 20, 0, 20, 20, 0, x + 8, y + 11, 0);
        Image icons = ResourceCache.loadImageResource(525, false).image;
        if (!unit.canAct) {
            Asset.drawImageRegion(graphics, icons, 0, 28, 16, 7, 0, x + 80, y + 8, 0);
        }
        Asset.drawImageRegion(graphics, icons, 0, 14, 16, 7, 0, x + 33, y + 9, 0);
        Hud.drawNumber(graphics, unit.level, x + 55, y + 7, 5, false, 20);
        graphics.drawString(unit.name, x + 33, y + 19, 0);
        y += 5;
        Asset.drawImageRegion(graphics, icons, 0, 0, 16, 7, 0, x + 197, y + 1, 0);
        int hpWidth;
        if (unit.hp - previewHp > 9999) {
            for (int k = 0; k < 4; k++) {
                Asset.drawAsset(graphics, 718, x + 218 + k * 5, y + 0, 1, -1, 0, 0);
            }
            hpWidth = 20;
        } else {
            hpWidth = Hud.drawNumber(graphics, unit.hp - previewHp, x + 218, y + 0, 0, false, 20);
        }
        Hud.drawNumberFrame(graphics, 0, x + 218 + hpWidth, y + 0, 0);
        int hpOffset = hpWidth + Hud.numberSizes[0][0];
        if (unit.maxHp > 9999) {
            for (int k = 0; k < 4; k++) {
                Asset.drawAsset(graphics, 718, x + 218 + hpOffset + k * 6, y + 0, 0, -1, 0, 0);
            }
        } else {
            Hud.drawNumber(graphics, unit.maxHp, x + 218 + hpOffset, y + 0, 7, false, 0);
        }
        if (previewHp != 0) {
            Hud.drawNumber(graphics, previewHp, x + 274, y + 0, 0, true, 0);
        }
        Asset.drawImageRegion(graphics, icons, 0, 7, 16, 7, 0, x + 197, y + 12, 0);
        int mpWidth = Hud.drawNumber(graphics, unit.mp - previewMp, x + 218, y + 11, 1, false, 20);
        Hud.drawNumberFrame(graphics, 1, x + 218 + mpWidth, y + 11, 0);
        int mpOffset = mpWidth + Hud.numberSizes[1][0];
        Hud.drawNumber(graphics, unit.maxMp, x + 218 + mpOffset, y + 11, 7, false, 0);
        if (previewMp != 0) {
            Hud.drawNumber(graphics, previewMp, x + 274, y + 11, 1, true, 0);
        }
        Asset.drawImageRegion(graphics, icons, 0, 35, 16, 7, 0, x + 197, y + 23, 0);
        int spWidth = Hud.drawNumber(graphics, unit.sp - previewSp, x + 218, y + 22, 3, false, 20);
        Hud.drawNumberFrame(graphics, 3, x + 218 + spWidth, y + 22, 0);
        int spOffset = spWidth + Hud.numberSizes[3][0];
        Hud.drawNumber(graphics, unit.maxSp, x + 218 + spOffset, y + 22, 7, false, 0);
        if (previewSp != 0) {
            Hud.drawNumber(graphics, previewSp, x + 250, y + 22, 3, true, 0);
        }
        Asset.drawImageRegion(graphics, icons, 0, 21, 16, 7, 0, x + 266, y + 24, 0);
        // Experience before the pending gain, kept within 0..99
        int expShown = (unit.exp + (previewExp / 100 + (unit.exp < previewExp % 100 ? 1 : 0)) * 100 - previewExp) % 100;
        // Example: exp 20 after a gain of 150 gives (20 + 2*100 - 150) % 100 = 70. Team 1 units
        // show expValue instead.
        if (unit.team == 1) {
            expShown = unit.expValue;
        }
        Hud.drawNumber(graphics, expShown, x + 282, y + 23, 5, false, 20);
        if (previewExp != 0) {
            Hud.drawNumber(graphics, previewExp, x + 302, y + 23, 5, true, 0);
        }
        drawStatusIcons(graphics, unit, x + 0, y + 40, 320, 40);
    }

    /**
     * Icons run left to right using each icon's last frame, wrapping 17 px down when the next icon
     * would reach x + width. Status icons come first, then five rows of equipment flags. With rows
     * of length 2, row 3 slot 1 uses equipIcons[7].
     */
    public static final void drawStatusIcons(Graphics graphics, Role unit, int x, int y, int width, int height) {
        int startX = x;
        for (int i = 0; i < unit.statusTimers.length; i++) {
            if (unit.statusTimers[i] != 0) {
                Frame icon = ResourceCache.loadImageResource(statIcons[i], false);
                if (x + Asset.getSpriteWidth(statIcons[i], icon.getFrameCount() - 1) >= startX + width) {
                    y += 17;
                    x = startX;
                }
                icon.draw(graphics, x, y, 0, icon.getFrameCount() - 1, 0, 0);
                x += Asset.getSpriteWidth(statIcons[i], icon.getFrameCount() - 1);
            }
        }
        for (int i = 0; i < 5; i++) {
            for (int k = 0; k < unit.equipStats[i].length; k++) {
                if (unit.equipStats[i][k] != 0) {
                    Frame icon = ResourceCache.loadImageResource(equipIcons[i * unit.equipStats[i].length + k], false);
                    if (x + Asset.getSpriteWidth(equipIcons[i * unit.equipStats[i].length + k], icon.getFrameCount() - 1) >= startX + width) {
                        y += 17;
                        x = startX;
                    }
                    icon.draw(graphics, x, y, 0, icon.getFrameCount() - 1, 0, 0);
                    x += Asset.getSpriteWidth(equipIcons[i * unit.equipStats[i].length + k], icon.getFrameCount() - 1);
                }
            }
        }
    }

    /**
     * Only assigns the state. Callers pass 23 or 24, which the next update turns into a 2000 ms
     * delayed move to state 9 or 1.
     */
    public final void endPhase(String text, short newState) {
        this.state = newState;
    }

    /**
     * Appends units with statusTimers[1] set, skipping null entries. Callers empty transferUnits
     * beforehand, so each phase starts with a fresh set.
     */
    private void collectTransfers(Vector units) {
        for (int i = 0; i < units.size(); i++) {
            Role unit;
            if ((unit = (Role) units.elementAt(i)) != null && unit.statusTimers[1] != 0) {
                transferUnits.addElement(unit);
            }
        }
    }
}
