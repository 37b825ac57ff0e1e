package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene {
    public static boolean turnLocked = false;

    public short mapIndex = 0,
            stageIndex = 0;

    public LevelData mapData;

    public static short extraCounter = 0;
    public static boolean pendingCapture = false;
    public static boolean pendingRelease = false;

    public short state = 0,
            nextState = 0;

    public int[] cursorPos = new int[2];

    public NodeMarker[] cursorSprites;

    private int[] selectPos = new int[2];

    private long stateDelay = 0L;
    private long stateTimestamp = 0L;

    public Vector tempItems;
    public boolean autoCursor;
    public boolean moveBlocked;
    public boolean lastSelectedDone;

    public Vector attackTargets;

    public Vector transferUnits = new Vector();

    public Hashtable unitIndex;

    public Role selectedUnit, actingUnit, hoverUnit;

    public Battle mapView;
    private Sprite dialog;
    // Map position key the selected unit stood on before moving
    private Short targetId;

    public short turnCount = 0;
    public short[] winCheckData = null;
    public short[] loseCheckData = null;
    public short[] winConditions = null;
    public short[] loseConditions = null;
    public Vector eventQueue = new Vector();
    public int extraKills = 0;

    public String floatingText = null;
    public int[] floatingTextSize = null;
    public long floatingTextStart = 0L;
    public Vector activeSelection = new Vector();
    public boolean holdAttack;

    private Sprite cursorAnim;

    public static final String[] blankLines = {"", "", "", ""};
    public static String caption = blankLines[0];
    public int panelX = 0;
    public int panelY = 0;
    public int panelWidth = 0;
    public int panelHeight = 0;
    public int padding = 2;
    public int leftInset = 4;
    public int textInset = 8;
    public Sprite introSprite = null;
    public int introY = 1;
    public long introStart = 0L;
    public long introTimeOffset = 0L;
    public long introSpeed = 5L;
    public int introPosX = 0;
    public int introPosY = 0;

    public static final short[] statIcons = {};
    public static final short[] equipIcons = {};

    public static boolean showHoverInfo = false;
    public static int previewHp = 0, previewAtk = 0, previewDef = 0,
            previewMagic = 0;

    private BattleScene() {
        cursorAnim = new Sprite(71, 0, 0);
        cursorAnim.play(0, -1);
    }

    public BattleScene(short index, short subIndex) {
        this();
        mapIndex = index;
        stageIndex = subIndex;
        unitIndex = GameMain.currentMap;
    }

    public final void clearSelection() {
        for (int i = 0; i < GameMain.companions.size(); ++i) {
            Role unit = (Role) GameMain.companions.elementAt(
                    i);
            unit.ready = false;
        }
        activeSelection.removeAllElements();
    }

    public final boolean loadStep(int step) {
        switch (step) {
            case 0:
                break;
            case 1:
                try {
                    mapData = ResourceLoader.loadLevel((int) mapIndex);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                mapData.stage = stageIndex;
                loseCheckData = mapData.loseChecks[mapData.stage];
                winCheckData = mapData.winChecks[mapData.stage];
                loseConditions = mapData.loseResults[mapData.stage];
                winConditions = mapData.winResults[mapData.stage];
                break;
            case 2:
                if (GameMain.battleMap != null && GameMain.battleMap.mapId == mapData.mapIds[mapData.stage]) {
                    ImageCache.cache.put(new Integer(GameMain.battleMap.background.tiles.imageSet.resourceId),
                            GameMain.battleMap.background.tiles.imageSet);
                    mapView = GameMain.battleMap;
                    break;
                }
                if (GameMain.battleMap != null) {
                    GameMain.battleMap.background.release();
                    GameMain.battleMap.tileMap.release();
                    GameMain.battleMap = null;
                    System.gc();
                }
                mapView = GameMain.battleMap = new Battle(Renderer.loadResource(mapData.mapIds[mapData.stage]),
                        mapData.mapIds[mapData.stage]);
                break;
            case 3:
                if (mapData.startScripts[mapData.stage] != null) {
                    int pos = 0;
                    short[] script = mapData.startScripts[mapData.stage];
                    while (pos < script.length) {
                        switch (script[pos]) {
                            case 1:
                                GameMain.spawnUnit(script[pos + 1], script[pos + 2], script[pos + 4], script[pos + 5], 2,
                                        script[pos + 3], mapView);
                                pos += 6;
                                continue;
                            case 2:
                                GameMain.removeUnit(script[pos + 1]);
                                pos += 2;
                                continue;
                            case 3:
                                {
                                    Role unit;
                                    if ((unit = GameMain.findUnit(script[pos + 1])) != null) {
                                        unit.hp = (short) (unit.maxHp * script[pos + 2] / 100);
                                        unit.hp = unit.hp < 0 ? (short) 0 : unit.hp > unit.maxHp ? unit.maxHp : unit.hp;
                                    }
                                    pos += 3;
                                    continue;
                                }
                            case 4:
                                {
                                    Role unit;
                                    if ((unit = GameMain.findUnit(script[pos + 1])) != null) {
                                        unit.statusEffects[script[pos + 2]] = (byte) script[pos + 3];
                                        if (script[pos + 2] == 2) {
                                            unit.statusValue = script[pos + 4];
                                        }
                                    }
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
                    TreasureBox[] boxes = null;
                    try {
                        boxes = ResourceLoader.loadBoxes((short) (mapData.id | 0x1000));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    GameMain.treasureBoxes = boxes;
                    if (boxes != null) {
                        for (int i = 0; i < boxes.length; i++) {
                            if (GameMain.openedChests.contains(new Short(boxes[i].id))) {
                                boxes[i].opened = true;
                            }
                            if (boxes[i].kind != 2) {
                                Role.place(boxes[i], boxes[i].spawnInfo[1], boxes[i].spawnInfo[2], boxes[i].opened ? 2 : 0,
                                        boxes[i].spawnInfo[0]);
                                Role.attachTo(boxes[i], GameMain.battleMap);
                                GameMain.addUnit(boxes[i], true);
                            }
                        }
                    }
                    if (UiUtil.fontImage == null) {
                        UiUtil.initFont();
                    }
                    if (state == 0) {
                        state = 0;
                    }
                    startIntro();
                    floatingText = null;
                    break;
                }
            case 5:
                GameMain.battleActive = true;
                if (GameMain.soundOn) {
                    GameMain.soundPlayer.stop();
                    GameMain.soundPlayer.select(0, 5);
                    GameMain.soundPlayer.play();
                }
                clearSelection();
                GameMain.runActions(mapData.startActions[mapData.stage]);
                return true;
            default:
                return true;
        }
        return false;
    }

    public static final BattleScene load(DataInputStream stream) throws IOException {
        BattleScene scene = new BattleScene();
        GameMain.setUnlockInfo(stream.readByte(), stream.readByte());
        try {
            scene.mapData = ResourceLoader.loadLevel((int) stream.readShort());
        } catch (IOException e) {
            e.printStackTrace();
        }
        scene.mapData.stage = stream.readShort();
        scene.turnCount = stream.readShort();
        if (UiUtil.fontImage == null) {
            UiUtil.initFont();
        }
        scene.unitIndex = GameMain.currentMap;
        scene.loseCheckData = scene.mapData.loseChecks[scene.mapData.stage];
        scene.winCheckData = scene.mapData.winChecks[scene.mapData.stage];
        scene.loseConditions = scene.mapData.loseResults[scene.mapData.stage];
        scene.winConditions = scene.mapData.winResults[scene.mapData.stage];
        if (GameMain.battleMap != null && GameMain.battleMap.mapId == scene.mapData.mapIds[scene.mapData.stage]) {
            scene.mapView = GameMain.battleMap;
            Log.debug("\u5730\u56fe\u6ca1\u6709\u6539\u53d8");
        } else {
            Log.debug("\u91cd\u65b0\u8bfb\u53d6\u5730\u56fe");
            scene.mapView = GameMain.battleMap = new Battle(Renderer.loadResource(scene.mapData.mapIds[scene.mapData.stage]),
                    scene.mapData.mapIds[scene.mapData.stage]);
        }
        GameMain.readUnits(stream, false);
        GameMain.readUnits(stream, true);
        GameMain.readUnits(stream, true);
        GameMain.readUnits(stream, true);
        GameMain.companions.removeAllElements();
        short count = stream.readShort();
        for (int i = 0; i < count; i++) {
            Role unit;
            if ((unit = GameMain.findUnit(stream.readShort())) != null) {
                GameMain.spawnUnit(unit.id, unit.camp, (short) unit.col, (short) unit.row,
                        (short) (unit.sprite.animIndex - unit.direction / 2), unit.direction, GameMain.battleMap);
            }
        }
        TreasureBox[] boxes = null;
        try {
            boxes = ResourceLoader.loadBoxes((short) (scene.mapData.id | 0x1000));
        } catch (IOException e) {
            e.printStackTrace();
        }
        GameMain.treasureBoxes = boxes;
        if (boxes != null) {
            for (int i = 0; i < boxes.length; i++) {
                if (GameMain.openedChests.contains(new Short(boxes[i].id))) {
                    boxes[i].opened = true;
                }
                if (boxes[i].kind != 2) {
                    Role.place(boxes[i], boxes[i].spawnInfo[1], boxes[i].spawnInfo[2], boxes[i].opened ? 2 : 0,
                            boxes[i].spawnInfo[0]);
                    Role.attachTo(boxes[i], GameMain.battleMap);
                    GameMain.addUnit(boxes[i], true);
                }
            }
        }
        scene.cursorPos = new int[2];
        scene.cursorPos[0] = stream.readShort();
        scene.cursorPos[1] = stream.readShort();
        scene.updateCursorMarkers();
        scene.scrollToCursor();
        scene.state = 2;
        GameMain.battleActive = true;
        if (GameMain.soundOn) {
            GameMain.soundPlayer.stop();
            GameMain.soundPlayer.select(0, 5);
            GameMain.soundPlayer.play();
        }
        scene.clearSelection();
        GameMain.runActions(scene.mapData.startActions[scene.mapData.stage]);
        return scene;
    }

    public final void save(DataOutputStream stream) throws IOException {
        stream.writeByte(GameMain.unlockLevel);
        stream.writeByte(GameMain.unlockPrice);
        stream.writeShort(mapData.id);
        stream.writeShort(mapData.stage);
        stream.writeShort(turnCount);
        GameMain.writeUnits(stream, GameMain.reserveUnits);
        GameMain.writeUnits(stream, GameMain.enemies);
        GameMain.writeUnits(stream, GameMain.enemyAllies);
        GameMain.writeUnits(stream, GameMain.allies);
        stream.writeShort(GameMain.companions.size());
        for (int i = 0; i < GameMain.companions.size(); i++) {
            stream.writeShort(((Role) GameMain.companions.elementAt(i)).id);
        }
        stream.writeShort(cursorPos[0]);
        stream.writeShort(cursorPos[1]);
    }

    public final boolean checkUnlockPrompt() {
        if (GameMain.progressLevel < GameMain.unlockLevel) {
            if (GameMain.unlockPrice == 0) {
                state = 2;
                return false;
            }
            StringBuffer buffer = new StringBuffer(new StringBuffer().append(GameMain.unlockPrice)
                    .append("\u5143\u5f00\u542f\u5168\u90e8\u5267\u60c5\u3002").toString());
            GameMain.messageBox.showPrompt(buffer.toString(), (byte) 62, new String[]{"", ""}, new byte[]{}, 2);
            state = 27;
            nextState = 2;
            return true;
        }
        state = 2;
        return false;
    }

    private void createCursorMarkers() {
        cursorSprites = new NodeMarker[2];
        cursorSprites[0] = new NodeMarker((byte) 4, (short) 0, (short) 0, (short) 0, (short) 135, (short) 0, (short) 0,
                (short) 0, (short) 1);
        cursorSprites[1] = new NodeMarker((byte) 7, (short) 0, (short) 0, (short) 0, (short) 48, (short) 0, (short) 0,
                (short) 0, (short) 1);
        mapView.tileMap.addMarker(cursorSprites[0]);
        mapView.tileMap.addMarker(cursorSprites[1]);
    }

    private void removeCursorMarkers() {
        if (cursorSprites != null) {
            mapView.tileMap.removeMarker(cursorSprites[0]);
            mapView.tileMap.removeMarker(cursorSprites[1]);
        }
    }

    private void updateCursorMarkers() {
        if (cursorPos == null) {
            cursorPos = new int[2];
        }
        if (cursorSprites == null) {
            createCursorMarkers();
        }
        cursorSprites[0].x = (short) (mapView.tileMap.cellToX(cursorPos[0], cursorPos[1]) - 17);
        cursorSprites[0].y = (short) (mapView.tileMap.cellToY(cursorPos[0], cursorPos[1]) - 11);
        cursorSprites[0].key = mapView.tileMap.cellKey(cursorPos[0], cursorPos[1]);
        mapView.tileMap.refreshMarker(cursorSprites[0]);
        cursorSprites[1].x = (short) (cursorSprites[0].x + 17);
        cursorSprites[1].y = (short) (cursorSprites[0].y - 40 + 11);
        cursorSprites[1].key = cursorSprites[0].key;
        mapView.tileMap.refreshMarker(cursorSprites[1]);
    }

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

    private void finishMove() {
        Role.clearHighlight(selectedUnit, mapView);
        selectedUnit.sprite.play(2 + selectedUnit.direction / 2, -1);
        transferUnits.removeElement(selectedUnit);
        if (BattleAI.targetIndex != -1) {
            byte[] shape = Role.skillShape(selectedUnit, BattleAI.skillId);
            if (selectedUnit.attackRange == null) {
                selectedUnit.attackRange = Role.rangeCells(selectedUnit, shape[0], shape[1], shape[2], selectedUnit.col,
                        selectedUnit.row);
            }
            selectedUnit.effectArea = null;
            selectedUnit.effectArea = Role.rangeCells(selectedUnit, shape[3], shape[4], shape[5],
                    selectedUnit.attackRange[BattleAI.targetIndex], selectedUnit.attackRange[BattleAI.targetIndex + 1]);
            previewHp = selectedUnit.hp;
            previewAtk = selectedUnit.mp;
            previewDef = selectedUnit.sp;
            Role.useSkill(selectedUnit, this, selectedUnit.attackRange[BattleAI.targetIndex],
                    selectedUnit.attackRange[BattleAI.targetIndex + 1]);
            previewHp = selectedUnit.hp - previewHp;
            previewAtk = selectedUnit.mp - previewAtk;
            previewDef = selectedUnit.sp - previewDef;
            previewMagic = 0;
            if (selectedUnit.camp == 2) {
                Role.recalcStats(selectedUnit);
                Role.syncStats(selectedUnit);
            }
            setStatusUnit(selectedUnit);
            Role.setActive(selectedUnit, false);
            state = 6;
        } else {
            Role.setActive(selectedUnit, false);
            if (targetId != null) {
                unitIndex.remove(targetId);
                unitIndex.put(new Short(selectedUnit.positionKey()), selectedUnit);
            }
            deselectUnit(false);
            if (noneReady(GameMain.allies) && noneReady(transferUnits)) {
                focusFirstActive(GameMain.companions, 0);
                scrollToCursor();
                state = 2;
            } else {
                state = 32;
                removeCursorMarkers();
            }
        }
        BattleAI.reset();
    }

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
            targetId = new Short(mapView.tileMap.cellKey(selectedUnit.col, selectedUnit.row));
            state = 30;
        }
        stateTimestamp = System.currentTimeMillis();
    }

    public final void update() {
        GameMain.cursorHint = -1;
        if (state != 0 && state != 1 && state != 9 && state != 31 && state != 3 && state != 27 && state != 18
                && state != 19) {
            if (GameMain.messageBox.messages != null && GameMain.messageBox.messages.size() != 0) {
                GameMain.messageBox.update(GameMain.canvas);
                return;
            }
            if (Input.keyPressed(32768) && !GameMain.isInputLocked()) {
                QuickMenu.getInstance().open("", true);
            }
            if (Input.keyPressed(16384) && !GameMain.isInputLocked()) {
                GameMain.messageBox.clear();
                GameMain.messageBox.openMenu((byte) 82, 4);
                Input.reset();
                if (selectedUnit != null) {
                    lastSelectedDone = selectedUnit.ready;
                }
                return;
            }
        }
        switch (state) {
            case 0:
                if (!updateIntro() && Input.keyHit(65536)) {
                    setStateDelayed((short) 1);
                    turnCount = 0;
                    releaseIntro();
                }
                Input.reset();
                return;
            case 1:
                if (System.currentTimeMillis() - stateTimestamp >= stateDelay || Input.keyHit(65536)) {
                    startTurn(GameMain.companions);
                    startTurn(GameMain.allies);
                    endTurn(GameMain.enemies);
                    turnCount++;
                    deselectUnit(false);
                    state = 31;
                    beginPlayerStatusPhase();
                    transferUnits.removeAllElements();
                    collectTransfers(GameMain.allies);
                    collectTransfers(GameMain.companions);
                    if (transferUnits.isEmpty() && noneReady(GameMain.allies)) {
                        if (!noneReady(GameMain.companions)) {
                            focusFirstActive(GameMain.companions, 0);
                            scrollToCursor();
                        } else {
                            endPhase("\u6211\u65b9\u56de\u5408\u7ed3\u675f", (short) 23);
                        }
                    }
                    checkTriggers(null, null, true);
                }
                Input.reset();
                return;
            case 2:
                if (!noneReady(GameMain.companions)) {
                    if (!checkUnlockPrompt()) {
                        if (GameMain.showTip(0, 0, 320, -1, (byte) 0)) {
                            return;
                        }
                        if (Input.keyPressed(131072)) {
                            GameMain.messageBox.clear();
                            if (!GameMain.isInputLocked()) {
                                GameMain.messageBox.openSystemMenu();
                            } else {
                                GameMain.messageBox.showPrompt(null, (byte) 26,
                                        new String[]{"", ""},
                                        new byte[]{32, 84}, 2);
                            }
                            state = 19;
                            return;
                        }
                        if (Input.keyPressed(262144)) {
                            if (!GameMain.isInputLocked()) {
                                GameMain.messageBox.clear();
                                GameMain.messageBox.openStatus(0, 0);
                                state = 19;
                                return;
                            }
                            break;
                        }
                        if (Input.keyPressed(16)) {
                            if (!GameMain.isInputLocked()) {
                                GameMain.messageBox.clear();
                                GameMain.messageBox.openHelp();
                                state = 19;
                                return;
                            }
                            break;
                        }
                        Role ready;
                        if ((ready = findReadyUnit()) != null) {
                            selectUnit(ready);
                            focusOn(ready);
                            BattleAI.plan(ready, ready.aiMode);
                            selectedUnit.skillId = BattleAI.skillId;
                            if (BattleAI.moveIndex != -1) {
                                targetId = new Short(mapView.tileMap.cellKey(selectedUnit.col, selectedUnit.row));
                                Role.moveTo(selectedUnit, mapView, selectedUnit.moveRange[BattleAI.moveIndex],
                                        selectedUnit.moveRange[BattleAI.moveIndex + 1], unitIndex);
                                focusOn(selectedUnit);
                                state = 4;
                                return;
                            }
                            Role.setActive(selectedUnit, false);
                            if (targetId != null) {
                                unitIndex.remove(targetId);
                                unitIndex.put(new Short(selectedUnit.positionKey()), selectedUnit);
                            }
                            deselectUnit(false);
                            focusFirstActive(GameMain.companions, 0);
                            scrollToCursor();
                            BattleAI.reset();
                            return;
                        }
                        if (!handleCursorKeys()) {
                            if (Role.isPlayerControlled(unitAt(cursorPos[0], cursorPos[1]))) {
                                GameMain.cursorHint = 3;
                            }
                            if (Input.keyPressed(4096)) {
                                cycleUnit(hoverUnit, false);
                                return;
                            }
                            if (Input.keyPressed(1024)) {
                                cycleUnit(hoverUnit, true);
                                return;
                            }
                            if (Input.keyPressed(65536)) {
                                Role clicked;
                                if ((clicked = unitAt(cursorPos[0], cursorPos[1])) != null) {
                                    if (Role.isPlayerControlled(clicked)) {
                                        selectUnit(clicked);
                                        targetId = new Short(mapView.tileMap.cellKey(selectedUnit.col, selectedUnit.row));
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
                                targetId = new Short(mapView.tileMap.cellKey(selectedUnit.col, selectedUnit.row));
                                state = 29;
                                return;
                            }
                        }
                    }
                    break;
                }
                endPhase("\u6211\u65b9\u56de\u5408\u7ed3\u675f", (short) 23);
                return;
            case 3:
                if (dialog != null) {
                    dialog.update();
                    if (!dialog.playing) {
                        dialog.release();
                        dialog = null;
                        GameMain.messageBox.clear();
                        GameMain.messageBox.showBriefing();
                        caption = blankLines[0];
                        holdAttack = false;
                        return;
                    }
                    break;
                }
                if (GameMain.messageBox.messages != null && GameMain.messageBox.messages.size() != 0) {
                    if (!holdAttack) {
                        if (GameMain.showTip(3, 0, 320, -1, (byte) 0)) {
                            return;
                        }
                    } else if (GameMain.showTip(5, 0, 320, -1, (byte) 0)) {
                        return;
                    }
                    GameMain.messageBox.update(GameMain.canvas);
                    return;
                }
                break;
            case 4:
                if (!Role.animateMove(selectedUnit, selectedUnit.movePath, mapView, 2)) {
                    if (GameMain.messageBox.messages != null && GameMain.messageBox.messages.size() != 0) {
                        GameMain.messageBox.update(GameMain.canvas);
                        return;
                    }
                    if (selectedUnit.ready) {
                        finishMove();
                        return;
                    }
                    Role.clearHighlight(selectedUnit, mapView);
                    selectedUnit.sprite.play(2 + selectedUnit.direction / 2, -1);
                    if (noneReady(transferUnits) && noneReady(GameMain.allies)) {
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
                if (moveBlocked) {
                    if (GameMain.showTip(6, 0, 320, -1, (byte) 0)) {
                        return;
                    }
                } else if (GameMain.showTip(4, 0, 320, -1, (byte) 0)) {
                    return;
                }
                if (selectedUnit.ready) {
                    Role.hideAttackRange(selectedUnit, mapView);
                    Role.hideEffectArea(selectedUnit, mapView);
                    finishMove();
                    return;
                }
                if (!handleCursorKeys()) {
                    for (int i = 0; i < selectedUnit.attackRange.length; i += 2) {
                        if (cursorPos[0] == selectedUnit.attackRange[i] && cursorPos[1] == selectedUnit.attackRange[i + 1]) {
                            GameMain.cursorHint = 7;
                            break;
                        }
                    }
                    if (Input.keyPressed(65536)) {
                        Vector targets;
                        if ((targets = Role.targetsAt(selectedUnit, cursorPos[0], cursorPos[1])) != null) {
                            short[] ids = new short[targets.size()];
                            for (int i = 0; i < targets.size(); i++) {
                                ids[i] = ((Role) targets.elementAt(i)).id;
                            }
                            attackTargets = targets;
                            Role.faceTowards(selectedUnit, cursorPos[0], cursorPos[1]);
                            previewHp = selectedUnit.hp;
                            previewAtk = selectedUnit.mp;
                            previewDef = selectedUnit.sp;
                            if (attackTargets.size() != 0) {
                                Role.computeAttack(selectedUnit, cursorPos[0], cursorPos[1]);
                            }
                            selectedUnit.targets.removeAllElements();
                            for (int i = 0; i < attackTargets.size(); i++) {
                                Role target = (Role) attackTargets.elementAt(i);
                                Role.addTarget(selectedUnit, target);
                            }
                            Role.changeMp(selectedUnit, Role.lastDamage * selectedUnit.attrs[18] / 100);
                            Role.lastDamage = 0;
                            Role.recalcStats(selectedUnit);
                            Role.syncStats(selectedUnit);
                            setStatusUnit(selectedUnit);
                            previewHp = selectedUnit.hp - previewHp;
                            previewAtk = selectedUnit.mp - previewAtk;
                            previewDef = selectedUnit.sp - previewDef;
                            previewMagic = selectedUnit.gainedExp;
                            Role.hideEffectArea(selectedUnit, mapView);
                            Role.hideAttackRange(selectedUnit, mapView);
                            selectedUnit.actionsLeft--;
                            if (selectedUnit.actionsLeft <= 0) {
                                Role.setActive(selectedUnit, false);
                            } else {
                                Role.setActive(selectedUnit, true);
                            }
                            if (targetId != null) {
                                unitIndex.remove(targetId);
                                unitIndex.put(new Short(selectedUnit.positionKey()), selectedUnit);
                            }
                            removeCursorMarkers();
                            GameMain.messageBox.clear();
                            if (tempItems != null) {
                                tempItems.removeAllElements();
                                tempItems = null;
                            }
                            state = 6;
                            return;
                        }
                        Log.debug("Can not att!");
                        return;
                    }
                    if (Input.keyPressed(262144)) {
                        Role.hideAttackRange(selectedUnit, mapView);
                        Role.hideEffectArea(selectedUnit, mapView);
                        removeCursorMarkers();
                        GameMain.messageBox.clear();
                        if (tempItems != null) {
                            for (int i = 0; i < tempItems.size(); i++) {
                                GameMain.messageBox.messages.addElement(tempItems.elementAt(i));
                            }
                            tempItems.removeAllElements();
                            tempItems = null;
                        }
                        state = 3;
                        return;
                    }
                    break;
                }
                Role.hideEffectArea(selectedUnit, mapView);
                Role.showAreaAt(selectedUnit, mapView, cursorPos[0], cursorPos[1]);
                return;
            case 6:
                if (!AttackPlayer.instance.play(selectedUnit, attackTargets, mapView)) {
                    if (pendingCapture) {
                        GameMain.messageBox.showLevelUp(selectedUnit.id);
                        pendingCapture = false;
                    } else if (pendingRelease) {
                        GameMain.messageBox.showNewSkill(selectedUnit.id);
                        pendingRelease = false;
                    }
                    if (GameMain.messageBox.messages.size() != 0) {
                        GameMain.messageBox.update(GameMain.canvas);
                    } else {
                        boolean proceed = true;
                        if (Role.isBusy(selectedUnit)) {
                            proceed = false;
                        }
                        if (resetPreview()) {
                            proceed = false;
                        }
                        if (proceed) {
                            if (Role.checkLevelUp(selectedUnit)) {
                                pendingCapture = true;
                            } else if (!Role.checkSkillLearn(selectedUnit)) {
                                if (selectedUnit.actionsLeft <= 0) {
                                    Role.setActive(selectedUnit, false);
                                } else {
                                    Role.setActive(selectedUnit, true);
                                }
                                if (targetId != null) {
                                    unitIndex.remove(targetId);
                                    unitIndex.put(new Short(selectedUnit.positionKey()), selectedUnit);
                                }
                                boolean killed = false;
                                for (int k = 0; k < attackTargets.size(); k++) {
                                    Role target;
                                    if ((target = (Role) attackTargets.elementAt(k)).hp <= 0) {
                                        killed = true;
                                        Role.kill(target);
                                        checkTriggers(selectedUnit, target, false);
                                    } else if (target.canCounter) {
                                        actingUnit = target;
                                        Role.faceTowards(target, selectedUnit.col, selectedUnit.row);
                                        previewHp = actingUnit.hp;
                                        previewAtk = actingUnit.mp;
                                        previewDef = actingUnit.sp;
                                        target.skillId = 0;
                                        Role.computeAttack(target, selectedUnit.col, selectedUnit.row);
                                        target.targets.removeAllElements();
                                        Role.addTarget(target, selectedUnit);
                                        Role.changeMp(target, Role.lastDamage * target.attrs[18] / 100);
                                        Role.lastDamage = 0;
                                        previewHp = actingUnit.hp - previewHp;
                                        previewAtk = actingUnit.mp - previewAtk;
                                        previewDef = actingUnit.sp - previewDef;
                                        previewMagic = 0;
                                        setStatusUnit(target);
                                        Role.setActive(target, false);
                                    } else {
                                        attackTargets.removeElementAt(k);
                                        k--;
                                    }
                                }
                                if (!killed) {
                                    showRewards(selectedUnit);
                                }
                                if (killed) {
                                    if (eventQueue.isEmpty()) {
                                        state = 20;
                                    } else {
                                        nextState = 20;
                                        runNextEvent();
                                    }
                                } else if (actingUnit != null) {
                                    attackTargets.removeAllElements();
                                    attackTargets.addElement(selectedUnit);
                                    state = 8;
                                } else {
                                    GameMain.showTip(7, 0, 320, 1, (byte) 1);
                                    if (checkBattleEnd()) {
                                        Log.debug("finish battle");
                                    } else if (noneReady(transferUnits) && noneReady(GameMain.allies)) {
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
                                            focusFirstActive(GameMain.allies, 0);
                                        } else {
                                            focusFirstActive(transferUnits, 0);
                                        }
                                        scrollToCursor();
                                    }
                                }
                            } else {
                                pendingRelease = true;
                            }
                        }
                    }
                }
                Input.reset();
                return;
            case 8:
                if (!AttackPlayer.instance.play(actingUnit, attackTargets, mapView) && !resetPreview()) {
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
                        Log.debug("finish battle");
                    } else if (noneReady(transferUnits) && noneReady(GameMain.allies)) {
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
                            focusFirstActive(GameMain.allies, 0);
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
                if (System.currentTimeMillis() - stateTimestamp < stateDelay && !Input.keyHit(65536)) {
                    break;
                }
                startTurn(GameMain.enemies);
                endTurn(GameMain.companions);
                endTurn(GameMain.allies);
                state = 10;
                deselectUnit(false);
                beginEnemyStatusPhase();
                transferUnits.removeAllElements();
                collectTransfers(GameMain.enemies);
                if (noneReady(transferUnits)) {
                    if (focusFirstActive(GameMain.enemies, 0)) {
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
                    if (!turnLocked) {
                        if (!processStatusDeaths(true)) {
                            turnLocked = true;
                            return;
                        }
                        break;
                    }
                    int size = GameMain.enemies.size();
                    for (int i = 0; i < size; i++) {
                        selectUnit(unitAt(cursorPos[0], cursorPos[1]));
                        targetId = new Short(mapView.tileMap.cellKey(selectedUnit.col, selectedUnit.row));
                        Role target = BattleAI.plan(selectedUnit, selectedUnit.aiMode);
                        selectedUnit.skillId = BattleAI.skillId;
                        if (target != null) {
                            Role.moveTo(selectedUnit, mapView, selectedUnit.moveRange[BattleAI.moveIndex],
                                    selectedUnit.moveRange[BattleAI.moveIndex + 1], unitIndex);
                            state = 12;
                            focusOn(selectedUnit);
                            break;
                        }
                        if (BattleAI.moveIndex != -1 && (selectedUnit.moveRange[BattleAI.moveIndex] != selectedUnit.col
                                || selectedUnit.moveRange[BattleAI.moveIndex + 1] != selectedUnit.row
                                || BattleAI.targetIndex != -1)) {
                            Role.moveTo(selectedUnit, mapView, selectedUnit.moveRange[BattleAI.moveIndex],
                                    selectedUnit.moveRange[BattleAI.moveIndex + 1], unitIndex);
                            state = 12;
                            focusOn(selectedUnit);
                            break;
                        }
                        BattleAI.reset();
                        Role.setActive(selectedUnit, false);
                        if (targetId != null) {
                            unitIndex.remove(targetId);
                            unitIndex.put(new Short(selectedUnit.positionKey()), selectedUnit);
                        }
                        if (noneReady(GameMain.enemies)) {
                            endPhase("\u654c\u65b9\u56de\u5408\u7ed3\u675f", (short) 24);
                            spawnReinforcements();
                            deselectUnit(false);
                            break;
                        }
                        state = 10;
                        deselectUnit(false);
                        focusFirstActive(GameMain.enemies, 0);
                        removeCursorMarkers();
                    }
                    removeCursorMarkers();
                    return;
                }
            case 11:
                return;
            case 12:
                if (!Role.animateMove(selectedUnit, selectedUnit.movePath, mapView, 2)) {
                    if (BattleAI.targetIndex != -1) {
                        byte[] shape = Role.skillShape(selectedUnit, BattleAI.skillId);
                        Log.debug(new StringBuffer().append("this.curSelectRole.col, this.curSelectRole.row = ")
                                .append(selectedUnit.col).append(", ").append(selectedUnit.row).toString());
                        if (selectedUnit.attackRange == null) {
                            selectedUnit.attackRange = Role.rangeCells(selectedUnit, shape[0], shape[1], shape[2],
                                    selectedUnit.col, selectedUnit.row);
                        }
                        selectedUnit.effectArea = null;
                        selectedUnit.effectArea = Role.rangeCells(selectedUnit, shape[3], shape[4], shape[5],
                                selectedUnit.attackRange[BattleAI.targetIndex],
                                selectedUnit.attackRange[BattleAI.targetIndex + 1]);
                        GameMain.scrollTo(
                                mapView.tileMap.cellToX(selectedUnit.attackRange[BattleAI.targetIndex],
                                        selectedUnit.attackRange[BattleAI.targetIndex + 1]),
                                mapView.tileMap.cellToY(selectedUnit.attackRange[BattleAI.targetIndex],
                                        selectedUnit.attackRange[BattleAI.targetIndex + 1]),
                                false);
                        previewHp = selectedUnit.hp;
                        previewAtk = selectedUnit.mp;
                        previewDef = selectedUnit.sp;
                        Role.useSkill(selectedUnit, this, selectedUnit.attackRange[BattleAI.targetIndex],
                                selectedUnit.attackRange[BattleAI.targetIndex + 1]);
                        previewHp = selectedUnit.hp - previewHp;
                        previewAtk = selectedUnit.mp - previewAtk;
                        previewDef = selectedUnit.sp - previewDef;
                        previewMagic = 0;
                        setStatusUnit(selectedUnit);
                        state = 14;
                    } else {
                        Role.setActive(selectedUnit, false);
                        if (targetId != null) {
                            unitIndex.remove(targetId);
                            unitIndex.put(new Short(selectedUnit.positionKey()), selectedUnit);
                        }
                        if (noneReady(GameMain.enemies)) {
                            endPhase("\u654c\u65b9\u56de\u5408\u7ed3\u675f", (short) 24);
                            spawnReinforcements();
                            deselectUnit(false);
                        } else {
                            state = 10;
                            deselectUnit(false);
                            focusFirstActive(GameMain.enemies, 0);
                            removeCursorMarkers();
                        }
                    }
                    BattleAI.reset();
                    return;
                }
                break;
            case 13:
                return;
            case 14:
                if (!AttackPlayer.instance.play(selectedUnit, attackTargets, mapView) && !resetPreview()) {
                    Role.setActive(selectedUnit, false);
                    if (targetId != null) {
                        unitIndex.remove(targetId);
                        unitIndex.put(new Short(selectedUnit.positionKey()), selectedUnit);
                    }
                    boolean killed = false;
                    for (int k = 0; k < attackTargets.size(); k++) {
                        Role target;
                        if ((target = (Role) attackTargets.elementAt(k)).hp <= 0) {
                            killed = true;
                            Role.kill(target);
                            checkTriggers(selectedUnit, target, false);
                        } else if (target.canCounter) {
                            actingUnit = target;
                            Role.faceTowards(target, selectedUnit.col, selectedUnit.row);
                            previewHp = target.hp;
                            previewAtk = target.mp;
                            previewDef = target.sp;
                            target.skillId = 0;
                            Role.computeAttack(target, (short) selectedUnit.col, (short) selectedUnit.row);
                            target.targets.removeAllElements();
                            Role.addTarget(target, selectedUnit);
                            Role.changeMp(target, Role.lastDamage * target.attrs[18] / 100);
                            Role.lastDamage = 0;
                            Role.setActive(target, false);
                            if (target.camp == 2) {
                                Role.recalcStats(target);
                                Role.syncStats(target);
                            }
                            previewHp = target.hp - previewHp;
                            previewAtk = target.mp - previewAtk;
                            previewDef = target.sp - previewDef;
                            previewMagic = target.gainedExp;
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
                    if (attackTargets.size() != 0) {
                        attackTargets.removeAllElements();
                        attackTargets.addElement(selectedUnit);
                        state = 22;
                        return;
                    }
                    if (checkBattleEnd()) {
                        Log.debug("finish battle");
                        return;
                    }
                    if (noneReady(GameMain.enemies)) {
                        endPhase("\u654c\u65b9\u56de\u5408\u7ed3\u675f", (short) 24);
                        spawnReinforcements();
                        return;
                    }
                    state = 10;
                    deselectUnit(false);
                    focusFirstActive(GameMain.enemies, 0);
                    removeCursorMarkers();
                    return;
                }
                break;
            case 18:
                GameMain.checkPurchase(2, "#continuegame");
                if (GameMain.messageBox.messages != null && GameMain.messageBox.messages.size() != 0) {
                    GameMain.messageBox.update(GameMain.canvas);
                    return;
                }
                if (Input.lastKey != 0) {
                    Input.reset();
                    GameMain.messageBox.showPrompt("\u53ea\u8981\u82b1\u8d392\u5143\uff0c\u5c31\u53ef\u4ee5\u7ee7\u7eed\u5f53\u524d\u5931\u8d25\u7684\u6218\u6597\uff0c\u540c\u65f6\u4f7f\u6211\u65b9\u5168\u4f53\u4eba\u5458\u6062\u590d\u5230\u6700\u4f73\u72b6\u6001\uff01\u662f\u5426\u82b1\u8d392\u5143\uff1f",
                            (byte) -1, new String[]{"", ""}, new byte[]{}, 2);
                }
                break;
            case 19:
                GameMain.checkPurchase(0, "#buyChargeItem");
                if (GameMain.messageBox.messages != null && GameMain.messageBox.messages.size() != 0) {
                    GameMain.messageBox.update(GameMain.canvas);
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
                        } else if (target.camp != 2 && target.camp != 3) {
                            GameMain.removeUnit(target.id);
                        }
                    }
                    if (done && !showRewards(attacker)) {
                        actingUnit = null;
                        GameMain.showTip(7, 0, 320, 1, (byte) 1);
                        if (checkBattleEnd()) {
                            Log.debug("finish battle");
                            return;
                        }
                        if (noneReady(transferUnits) && noneReady(GameMain.allies)) {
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
                            focusFirstActive(GameMain.allies, 0);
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
                        } else if (target.camp != 2 && target.camp != 3) {
                            GameMain.removeUnit(target.id);
                        }
                    }
                    if (done && !showRewards(attacker)) {
                        actingUnit = null;
                        if (checkBattleEnd()) {
                            Log.debug("finish battle");
                            return;
                        }
                        if (noneReady(GameMain.enemies)) {
                            endPhase("\u654c\u65b9\u56de\u5408\u7ed3\u675f", (short) 24);
                            spawnReinforcements();
                            return;
                        }
                        state = 10;
                        deselectUnit(false);
                        focusFirstActive(GameMain.enemies, 0);
                        removeCursorMarkers();
                        return;
                    }
                    break;
                }
            case 22:
                if (!AttackPlayer.instance.play(actingUnit, attackTargets, mapView) && !resetPreview()) {
                    if (pendingCapture) {
                        GameMain.messageBox.showLevelUp(actingUnit.id);
                        pendingCapture = false;
                    } else if (pendingRelease) {
                        GameMain.messageBox.showNewSkill(actingUnit.id);
                        pendingRelease = false;
                    }
                    if (GameMain.messageBox.messages.size() != 0) {
                        GameMain.messageBox.update(GameMain.canvas);
                    } else if (!Role.isBusy(actingUnit)) {
                        if (Role.checkLevelUp(actingUnit)) {
                            pendingCapture = true;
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
                                    Log.debug("finish battle");
                                } else if (noneReady(GameMain.enemies)) {
                                    endPhase("\u654c\u65b9\u56de\u5408\u7ed3\u675f", (short) 24);
                                    spawnReinforcements();
                                } else {
                                    state = 10;
                                    deselectUnit(false);
                                    focusFirstActive(GameMain.enemies, 0);
                                    removeCursorMarkers();
                                }
                                actingUnit = null;
                            }
                        } else {
                            pendingRelease = true;
                        }
                    }
                }
                Input.reset();
                return;
            case 23:
                setStateDelayed((short) 9);
                return;
            case 24:
                setStateDelayed((short) 1);
                return;
            case 25:
                if (!eventQueue.isEmpty()) {
                    if (ScriptRunner.tick(70)) {
                        ScriptRunner.run();
                        if (ScriptRunner.needsCharge) {
                            state = 27;
                            return;
                        }
                        if (ScriptRunner.current != null) {
                            if (ScriptRunner.current.status == 0) {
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
                if (Input.keyHit(65536)) {
                    state = 2;
                    Input.reset();
                    return;
                }
                break;
            case 27:
                GameMain.checkPurchase(1, "#chargepoint");
                if (GameMain.messageBox.messages != null && GameMain.messageBox.messages.size() != 0) {
                    GameMain.messageBox.update(GameMain.canvas);
                    return;
                }
                if (GameMain.progressLevel < GameMain.unlockLevel) {
                    GameMain.canvas.setScreen((byte) 19, (int[]) null);
                    return;
                }
                state = 25;
                return;
            case 28:
                state = nextState;
                return;
            case 29:
                if (GameMain.showTip(1, 0, 320, -1, (byte) 0)) {
                    return;
                }
                if (!handleCursorKeys() && !Input.keyHit(262144)) {
                    if (Input.keyPressed(4096)) {
                        cycleUnit(hoverUnit, false);
                        return;
                    }
                    if (Input.keyPressed(1024)) {
                        cycleUnit(hoverUnit, true);
                        return;
                    }
                    break;
                }
                deselectUnit(false);
                stateTimestamp = System.currentTimeMillis();
                state = 2;
                Input.reset();
                return;
            case 30:
                if (GameMain.showTip(2, 0, 320, -1, (byte) 0)) {
                    return;
                }
                if (selectedUnit.ready) {
                    deselectUnit(true);
                    state = 2;
                    return;
                }
                if (!handleCursorKeys()) {
                    Role target;
                    if ((target = unitAt(cursorPos[0], cursorPos[1])) == null) {
                        for (int i = 0; i < selectedUnit.moveRange.length; i += 2) {
                            if (cursorPos[0] == selectedUnit.moveRange[i] && cursorPos[1] == selectedUnit.moveRange[i + 1]) {
                                GameMain.cursorHint = 5;
                                break;
                            }
                        }
                    } else if (target.id == selectedUnit.id) {
                        GameMain.cursorHint = 6;
                    }
                    if (Input.keyPressed(65536)) {
                        if (Role.canMoveTo(selectedUnit, cursorPos[0], cursorPos[1])) {
                            Role.moveTo(selectedUnit, mapView, cursorPos[0], cursorPos[1], unitIndex);
                            removeCursorMarkers();
                            state = 4;
                            return;
                        }
                        Log.debug("Can not move to!");
                        return;
                    }
                    if (Input.keyHit(262144)) {
                        deselectUnit(true);
                        state = 2;
                        return;
                    }
                    if (Input.keyPressed(4096)) {
                        cycleUnit(hoverUnit, false);
                        return;
                    }
                    if (Input.keyPressed(1024)) {
                        cycleUnit(hoverUnit, true);
                        return;
                    }
                }
                break;
            case 31:
                if (!turnLocked) {
                    if (!processStatusDeaths(false)) {
                        turnLocked = true;
                        return;
                    }
                    break;
                }
                if (!focusFirstActive(transferUnits, 0) && !focusFirstActive(GameMain.allies, 0)) {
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
                    if (!focusFirstActive(transferUnits, 0) && !focusFirstActive(GameMain.allies, 0)) {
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
                        BattleAI.plan(unit, unit.aiMode);
                        selectedUnit.skillId = BattleAI.skillId;
                        targetId = new Short(mapView.tileMap.cellKey(selectedUnit.col, selectedUnit.row));
                        if (BattleAI.moveIndex != -1) {
                            Role.moveTo(selectedUnit, mapView, selectedUnit.moveRange[BattleAI.moveIndex],
                                    selectedUnit.moveRange[BattleAI.moveIndex + 1], unitIndex);
                            focusOn(selectedUnit);
                            state = 33;
                            return;
                        }
                        Role.setActive(selectedUnit, false);
                        if (targetId != null) {
                            unitIndex.remove(targetId);
                            unitIndex.put(new Short(selectedUnit.positionKey()), selectedUnit);
                        }
                        deselectUnit(false);
                        if (noneReady(GameMain.allies) && noneReady(transferUnits)) {
                            focusFirstActive(GameMain.companions, 0);
                            scrollToCursor();
                        }
                        BattleAI.reset();
                        return;
                    }
                    break;
                }
            case 33:
                if (!Role.animateMove(selectedUnit, selectedUnit.movePath, mapView, 2)) {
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
        if (mapData.reinforceRules != null && mapData.reinforceRules[mapData.stage] != null
                && mapData.reinforceRules[mapData.stage].length > 0) {
            short[] rules = mapData.reinforceRules[mapData.stage];
            int i = 0;
            boolean allowed = true;
            while (true) {
                if (i >= rules.length) {
                    if (allowed) {
                        short[] wave;
                        int remaining = (wave = mapData.reinforcements[mapData.stage])[0];
                        short lastId = (short) (wave[1] - 1);
                        for (int slot = 0; slot < wave[4] && remaining > 0; slot++) {
                            if (!GameMain.currentMap.containsKey(new Short(
                                    mapView.tileMap.cellKey(wave[slot * 3 + 4 + 1], wave[slot * 3 + 4 + 2])))) {
                                for (short id = (short) (lastId + 1); id < wave[2]; id++) {
                                    if (!GameMain.allUnits.containsKey(new Short(id))) {
                                        lastId = id;
                                        GameMain.spawnUnit(id, wave[3], wave[slot * 3 + 4 + 1], wave[slot * 3 + 4 + 2], 0,
                                                wave[slot * 3 + 4 + 3], mapView);
                                        Role unit;
                                        if ((unit = GameMain.findUnit(id)) != null) {
                                            Role.appear(unit);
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

    private void collectStatusUnits(Vector units) {
        for (int i = 0; i < units.size(); i++) {
            Role unit;
            if ((unit = (Role) units.elementAt(i)) != null) {
                if (!unit.dead && unit.statusEffects[2] != 0) {
                    unit.hpDelta = Role.changeHp(unit, (int) unit.statusValue);
                    Role.showPoison(unit);
                    Role.changeSp(unit, 8);
                    unit.showStatus = true;
                    attackTargets.addElement(unit);
                    unit.spDelta = 0;
                    unit.mpDelta = 0;
                } else if (unit.hpDelta > 0 || unit.mpDelta > 0 || unit.spDelta > 0) {
                    Role.showRegen(unit);
                    unit.showStatus = true;
                    attackTargets.addElement(unit);
                }
            }
        }
    }

    private void beginPlayerStatusPhase() {
        if (attackTargets == null) {
            attackTargets = new Vector();
        }
        attackTargets.removeAllElements();
        collectStatusUnits(GameMain.companions);
        collectStatusUnits(GameMain.allies);
        turnLocked = false;
    }

    private void beginEnemyStatusPhase() {
        if (attackTargets == null) {
            attackTargets = new Vector();
        }
        attackTargets.removeAllElements();
        collectStatusUnits(GameMain.enemies);
        collectStatusUnits(GameMain.enemyAllies);
        turnLocked = false;
    }

    // Returns true while status effects are still animating
    private boolean processStatusDeaths(boolean enemyTurn) {
        if (attackTargets == null) {
            attackTargets = new Vector();
        }
        boolean finished = true;
        for (int i = 0; i < attackTargets.size(); i++) {
            Role unit;
            if ((unit = (Role) attackTargets.elementAt(i)).effectFrame != -1) {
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
                Role.playEffect(unit, 10);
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

    private void startTurn(Vector units) {
        if (units == null) {
            return;
        }
        for (int i = 0; i < units.size(); i++) {
            Role unit;
            if (!(unit = (Role) units.elementAt(i)).dead
                    && (unit.statusEffects[0] == 0 || unit.statusEffects[0] != 0 && unit.statusEffects[2] != 0)) {
                unit.actionsLeft = 1;
                unit.idleCounter = 0;
                Role.setActive(unit, true);
            }
            if (!unit.dead) {
                unit.mpDelta = Role.changeMp(unit, unit.attrs[14] * unit.maxMp / 100);
                unit.hpDelta = Role.changeHp(unit, unit.attrs[25] * unit.maxHp / 100);
                unit.spDelta = Role.changeSp(unit, unit.attrs[26]);
            }
            unit.cooldown = 0;
            Role.beginTurn(unit);
        }
    }

    private void endTurn(Vector units) {
        if (units == null) {
            return;
        }
        for (int i = 0; i < units.size(); i++) {
            Role unit;
            (unit = (Role) units.elementAt(i)).actionsLeft = 0;
            unit.idleCounter = 127;
            Role.setActive(unit, false);
            unit.cooldown = (short) (1 + unit.attrs[16]);
        }
    }

    public final void setStateDelayed(short newState) {
        this.state = newState;
        stateDelay = 2000L;
        stateTimestamp = System.currentTimeMillis();
    }

    public final void selectSkill(short skill) {
        if (skill < 0) {
            selectedUnit.actionsLeft--;
            if (selectedUnit.actionsLeft <= 0) {
                Role.setActive(selectedUnit, false);
            } else {
                Role.setActive(selectedUnit, true);
            }
            if (targetId != null) {
                unitIndex.remove(targetId);
                unitIndex.put(new Short(selectedUnit.positionKey()), selectedUnit);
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
        selectedUnit.skillId = skill;
        Role.showAttackRange(selectedUnit, mapView);
        moveBlocked = true;
        byte[] shape;
        if ((shape = Role.skillShape(selectedUnit, selectedUnit.skillId)) != null && shape[1] == 0 && shape[4] == 0
                && Role.targetsAt(selectedUnit, selectedUnit.col, selectedUnit.row) != null) {
            if (autoCursor) {
                cursorPos[0] = selectedUnit.col;
                cursorPos[1] = selectedUnit.row;
                updateCursorMarkers();
            }
            moveBlocked = false;
        }
        if (moveBlocked) {
            for (int i = 0; i < selectedUnit.attackRange.length; i += 2) {
                if (Role.targetsAt(selectedUnit, selectedUnit.attackRange[i], selectedUnit.attackRange[i + 1]) != null) {
                    if (autoCursor) {
                        cursorPos[0] = selectedUnit.attackRange[i];
                        cursorPos[1] = selectedUnit.attackRange[i + 1];
                        updateCursorMarkers();
                    }
                    moveBlocked = false;
                    break;
                }
            }
        }
        Role.showAreaAt(selectedUnit, mapView, cursorPos[0], cursorPos[1]);
        if (tempItems == null) {
            tempItems = new Vector();
        }
        for (int i = 0; i < GameMain.messageBox.messages.size(); i++) {
            tempItems.addElement(GameMain.messageBox.messages.elementAt(i));
        }
        GameMain.messageBox.clear();
        updateCursorMarkers();
        state = 5;
        holdAttack = skill != 0;
    }

    public final void cancelMove() {
        Role.returnTo(selectedUnit, mapView, selectPos[0], selectPos[1]);
        selectUnit(selectedUnit);
        GameMain.messageBox.clear();
        updateCursorMarkers();
        state = 30;
    }

    private boolean focusFirstActive(Vector units, int start) {
        return focusNextActive(units, start, false);
    }

    // Moves the cursor to the next unit that can still act, wrapping around the list
    private boolean focusNextActive(Vector units, int start, boolean backwards) {
        if (units != null) {
            if (backwards) {
                int index = start;
                for (int n = 0; n < units.size(); n++) {
                    if (index < 0) {
                        index = units.size() - 1;
                    }
                    Role unit;
                    if ((unit = (Role) units.elementAt(index)).canAct) {
                        cursorPos[0] = unit.col;
                        cursorPos[1] = unit.row;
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
                    cursorPos[0] = unit.col;
                    cursorPos[1] = unit.row;
                    updateCursorMarkers();
                    return true;
                }
                index++;
            }
            return false;
        }
        return false;
    }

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

    private void runTriggerAction(int index, Role unit) {
        short[] action;
        if ((action = mapData.triggerActions[mapData.stage][index]) != null) {
            switch (action[0]) {
                case 1:
                    if (eventQueue == null) {
                        eventQueue = new Vector();
                    }
                    if (GameMain.findUnit(action[1]) != null) {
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
                        if ((target = GameMain.findUnit(action[1])) != null) {
                            GameMain.removeUnit(target.id);
                            extraKills++;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

    public final void runNextEvent() {
        while (!eventQueue.isEmpty()) {
            short[] event;
            Script script;
            if ((script = ScriptRunner.load((event = (short[]) eventQueue.elementAt(0))[0], event[1], event[2])) != null) {
                ScriptRunner.current = script;
                state = 25;
                return;
            }
            eventQueue.removeElementAt(0);
        }
    }

    public final boolean checkBattleEnd() {
        int result;
        if ((result = evaluateConditions()) == 0) {
            applyResults(loseConditions);
            GameMain.battleActive = false;
            if (GameMain.treasureBoxes != null) {
                for (int i = 0; i < GameMain.treasureBoxes.length; i++) {
                    GameMain.removeUnit(GameMain.treasureBoxes[i].id);
                }
            }
            clearSelection();
            return true;
        }
        if (result == 1) {
            applyResults(winConditions);
            GameMain.battleActive = false;
            if (GameMain.treasureBoxes != null) {
                for (int i = 0; i < GameMain.treasureBoxes.length; i++) {
                    GameMain.removeUnit(GameMain.treasureBoxes[i].id);
                }
            }
            clearSelection();
            return true;
        }
        return false;
    }

    private void applyResults(short[] results) {
        for (int i = 0; i < GameMain.companions.size(); i++) {
            Role.resetAfterBattle((Role) GameMain.companions.elementAt(i));
        }
        if (results != null) {
            if (cursorSprites != null) {
                mapView.tileMap.removeMarker(cursorSprites[0]);
                mapView.tileMap.removeMarker(cursorSprites[1]);
            }
            int i = 0;
            while (true) {
                if (i >= results.length) {
                    return;
                }
                switch (results[i]) {
                    case 0:
                        state = 18;
                        if (GameMain.soundOn) {
                            GameMain.soundPlayer.stop();
                            GameMain.soundPlayer.select(0, 0);
                            GameMain.soundPlayer.play();
                        }
                        Input.reset();
                        i++;
                        continue;
                    case 1:
                        Quest.complete(results[i + 1]);
                        i += 2;
                        continue;
                    case 2:
                        GameMain.addMember(results[i + 1]);
                        i += 2;
                        continue;
                    case 3:
                        GameMain.setVariable(results[i + 1], results[i + 2]);
                        i += 3;
                        continue;
                    case 4:
                        {
                            Role unit;
                            if ((unit = GameMain.findUnit(results[i + 1])) != null && unit.level < results[i + 2]) {
                                Role.addExp(unit, (short) ((results[i + 2] - unit.level - 1) * 100 + 100 - unit.exp));
                            }
                            i += 3;
                            continue;
                        }
                    case 5:
                        {
                            Inventory.add(results[i + 1], results[i + 2], null);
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
                        if ((unit = (Role) GameMain.allUnits.get(new Short(data[pos + 1]))) != null) {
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
                        if ((unit = (Role) GameMain.allUnits.get(new Short(data[pos + 1]))) != null) {
                            met = !unit.dead;
                        } else {
                            met = false;
                        }
                        pos += 2;
                        break;
                    }
                case 4:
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
                        if (data[pos + 1] == 0) {
                            Vector group = null;
                            switch (data[pos + 3]) {
                                case 1:
                                    group = GameMain.enemies;
                                    break;
                                case 2:
                                    group = GameMain.companions;
                                    break;
                                case 3:
                                    group = GameMain.allies;
                                    break;
                                case 4:
                                    group = GameMain.enemyAllies;
                                    break;
                                default:
                                    break;
                            }
                            if (data[pos + 2] == 0) {
                                for (int k = 0; k < group.size(); k++) {
                                    Role unit = (Role) group.elementAt(k);
                                    for (int c = pos + 5; c < pos + 5 + data[pos + 4] * 2; c += 2) {
                                        if (unit.col == data[c] && unit.row == data[c + 1]) {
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
                                        if (unit.col == data[c] && unit.row == data[c + 1]) {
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
                        if ((unit = GameMain.findUnit(data[pos + 2])) != null) {
                            for (int c = pos + 4; c < pos + 4 + data[pos + 3] * 2; c += 2) {
                                if (unit.col == data[c] && unit.row == data[c + 1]) {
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

    private boolean anyDeadInGroup(short group) {
        switch (group) {
            case 1:
                return anyDead(GameMain.enemies);
            case 2:
                return anyDead(GameMain.companions);
            case 3:
                return anyDead(GameMain.allies);
            case 4:
                return anyDead(GameMain.enemyAllies);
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

    private boolean allDeadInGroup(short group) {
        switch (group) {
            case 1:
                return allDead(GameMain.enemies);
            case 2:
                return allDead(GameMain.companions);
            case 3:
                return allDead(GameMain.allies);
            case 4:
                return allDead(GameMain.enemyAllies);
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

    private void selectUnit(Role unit) {
        if (unit != null) {
            selectPos[0] = unit.col;
            selectPos[1] = unit.row;
            if (this.selectedUnit != null) {
                Role.clearHighlight(this.selectedUnit, mapView);
                Role.hideEffectArea(this.selectedUnit, mapView);
                Role.hideAttackRange(this.selectedUnit, mapView);
            }
            this.selectedUnit = unit;
            // Units with attribute 29 can see hidden chests
            if (this.selectedUnit.attrs[29] != 0) {
                if (GameMain.treasureBoxes != null) {
                    for (int i = 0; i < GameMain.treasureBoxes.length; i++) {
                        if (GameMain.treasureBoxes[i].kind == 2 && !GameMain.treasureBoxes[i].opened
                                && !GameMain.allUnits.contains(GameMain.treasureBoxes[i])) {
                            Role.place(GameMain.treasureBoxes[i], GameMain.treasureBoxes[i].spawnInfo[1],
                                    GameMain.treasureBoxes[i].spawnInfo[2], 0, GameMain.treasureBoxes[i].spawnInfo[0]);
                            Role.attachTo(GameMain.treasureBoxes[i], GameMain.battleMap);
                            GameMain.addUnit(GameMain.treasureBoxes[i], true);
                        }
                    }
                }
            } else if (GameMain.treasureBoxes != null) {
                for (int i = 0; i < GameMain.treasureBoxes.length; i++) {
                    if (GameMain.treasureBoxes[i].kind == 2 && !GameMain.treasureBoxes[i].opened) {
                        GameMain.removeUnit(GameMain.treasureBoxes[i].id);
                    }
                }
            }
            Role.showMoveRange(this.selectedUnit, mapView, unitIndex);
        }
    }

    private void deselectUnit(boolean refocus) {
        if (selectedUnit != null) {
            if (selectedUnit.attrs[29] != 0 && GameMain.treasureBoxes != null) {
                for (int i = 0; i < GameMain.treasureBoxes.length; i++) {
                    if (GameMain.treasureBoxes[i].kind == 2 && !GameMain.treasureBoxes[i].opened) {
                        GameMain.removeUnit(GameMain.treasureBoxes[i].id);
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

    private void focusOn(Role unit) {
        if (unit != null) {
            cursorPos[0] = unit.col;
            cursorPos[1] = unit.row;
            updateCursorMarkers();
            GameMain.scrollTo(unit.pixelX, unit.pixelY, false);
        }
    }

    private void scrollToCursor() {
        if (cursorSprites != null) {
            GameMain.scrollTo(cursorSprites[0].x + 17, cursorSprites[0].y + 11, false);
        }
    }

    private Role unitAt(int col, int row) {
        for (int i = 0; i < GameMain.enemies.size(); i++) {
            Role unit;
            if ((unit = (Role) GameMain.enemies.elementAt(i)).col == col && unit.row == row) {
                return unit;
            }
        }
        for (int i = 0; i < GameMain.companions.size(); i++) {
            Role unit;
            if ((unit = (Role) GameMain.companions.elementAt(i)).col == col && unit.row == row) {
                return unit;
            }
        }
        for (int i = 0; i < GameMain.allies.size(); i++) {
            Role unit;
            if ((unit = (Role) GameMain.allies.elementAt(i)).col == col && unit.row == row) {
                return unit;
            }
        }
        return null;
    }

    // Returns true when the cursor moved this frame
    private boolean handleCursorKeys() {
        if (!Input.keyDown(1) && !Input.keyHit(1)) {
            if (!Input.keyDown(2) && !Input.keyHit(2)) {
                if (!Input.keyDown(4) && !Input.keyHit(4)) {
                    if (!Input.keyDown(8) && !Input.keyHit(8)) {
                        hoverUnit = unitAt(cursorPos[0], cursorPos[1]);
                        return false;
                    }
                    cursorPos[0] = cursorPos[0] >= mapView.tileMap.columns - 1 ? mapView.tileMap.columns - 1 : cursorPos[0] + 1;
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
            cursorPos[1] = cursorPos[1] >= mapView.tileMap.rows - 1 ? mapView.tileMap.rows - 1 : cursorPos[1] + 1;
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

    public final void paint(Graphics graphics) {
        boolean infoAtBottom = false;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        mapView.draw(graphics, GameMain.cameraX / 1000 + GameMain.shakeX, GameMain.cameraY / 1000 + GameMain.shakeY);
        if (state != 0 && state != 1 && state != 9 && state != 31 && state != 3 && state != 27 && state != 18
                && state != 19 && !GameMain.isInputLocked()) {
            Renderer.drawFrame(graphics, 716, 0, 88, 1, -1, 0, 0);
            Renderer.drawFrame(graphics, 716, 0, 67, 0, -1, 0, 0);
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
                        Renderer.drawFrame(graphics, 716, 0, 109, 2, -1, 0, 0);
                        Renderer.drawFrame(graphics, 716, 0, 130, 3, -1, 0, 0);
                    }
                    Renderer.drawFrame(graphics, 716, 0, 151, 6, -1, 0, 0);
                }
                if (hoverUnit != null) {
                    if (hoverUnit.screenY() - GameMain.cameraY / 1000 < 157) {
                        drawUnitInfo(graphics, hoverUnit, 0, 183);
                        infoAtBottom = true;
                    } else {
                        drawUnitInfo(graphics, hoverUnit, 0, 0);
                    }
                }
                if (GameMain.messageBox.messages != null && GameMain.messageBox.messages.size() != 0
                        || selectedUnit != null) {
                    break;
                }
                Renderer.drawFrame(graphics, 716, 0, 219, 5, -1, 0, 0);
                if (!GameMain.isInputLocked()) {
                    Renderer.drawFrame(graphics, 716, 285, 219, 4, -1, 0, 0);
                    if (GameMain.hasNotice) {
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
                if (GameMain.messageBox.messages != null && GameMain.messageBox.messages.size() != 0) {
                    GameMain.messageBox.draw(graphics, 0, 0);
                }
                break;
            case 5:
                UiUtil.dimScreen(graphics, 320, 240, 40);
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
                    int[] size = UiUtil.measureText(GameMain.gameOverText, GameMain.charWidth, GameMain.lineHeight, 2, 320);
                    UiUtil.drawTextBlock(graphics, GameMain.gameOverText, 0, GameMain.gameOverText.length(),
                            GameMain.charWidth, GameMain.lineHeight, 2, 1048575, (320 - size[0]) / 2, (240 - size[1]) / 2,
                            320);
                    if (GameMain.messageBox.messages != null && GameMain.messageBox.messages.size() != 0) {
                        GameMain.messageBox.draw(graphics, 0, 0);
                    }
                    break;
                }
            case 19:
            case 27:
                if (GameMain.messageBox.messages != null && GameMain.messageBox.messages.size() != 0) {
                    GameMain.messageBox.draw(graphics, 0, 0);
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
                ScriptRunner.draw(graphics, 0, 170, 320, 70, Renderer.getResource(338));
                break;
            case 26:
                drawBriefing(graphics);
                break;
            case 29:
            case 30:
                UiUtil.dimScreen(graphics, 320, 240, 40);
                if (!GameMain.isInputLocked() && GameMain.companions.size() > 1) {
                    Renderer.drawFrame(graphics, 716, 0, 109, 2, -1, 0, 0);
                    Renderer.drawFrame(graphics, 716, 0, 130, 3, -1, 0, 0);
                }
                break;
            default:
                break;
        }
        if (floatingText != null) {
            if (floatingTextStart == 0L) {
                floatingTextStart = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - floatingTextStart <= 1500L) {
                int textY = infoAtBottom ? 0 : 240 - floatingTextSize[1] - 1;
                UiUtil.drawPanel(graphics, (short) 338, 0, textY, 320, floatingTextSize[1] + 2);
                UiUtil.drawText(graphics, floatingText, 0, floatingText.length(), GameMain.charWidth, GameMain.lineHeight, 1,
                        11138808, 0, (320 - floatingTextSize[0]) / 2, textY + 1, 320, null);
            } else {
                floatingText = null;
            }
        }
        GameMain.drawOverlay(graphics);
        if (state != 0 && state != 1 && state != 9 && state != 31 && state != 3 && state != 27 && state != 18
                && state != 19 && GameMain.messageBox.messages != null
                && GameMain.messageBox.messages.size() != 0) {
            GameMain.messageBox.draw(graphics, 0, 0);
        }
    }

    public final void layoutBriefing() {
        ImageSet titles = ImageCache.get(100, false);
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
        panelHeight = (titles.height / 3 + padding) * 2 + (GameMain.messageBox.rowHeight + padding) * (winLines + loseLines)
                + padding;
        panelY = (240 - panelHeight) / 2;
        panelWidth = 320;
    }

    private void drawBriefing(Graphics graphics) {
        graphics.setColor(6439225);
        graphics.fillRect(panelX, panelY, panelWidth, panelHeight);
        graphics.setColor(4927770);
        graphics.drawRect(panelX - 2, panelY - 2, panelWidth + 3, panelHeight + 3);
        graphics.setColor(44799);
        graphics.drawRect(panelX - 1, panelY - 1, panelWidth + 1, panelHeight + 1);
        Image titles = ImageCache.get(100, false).image;
        int titleY = panelY + padding;
        Renderer.drawRegion(graphics, titles, 0, 0, titles.getWidth(), titles.getHeight() / 3, 0, panelX + leftInset,
                titleY, 0);
        int winY = titleY + (titles.getHeight() / 3 + padding);
        String winText = mapData.winTexts[mapData.stage];
        graphics.setColor(15162906);
        int loseTitleY = UiUtil.drawText(graphics, winText, 0, winText.length(), GameMain.charWidth, GameMain.lineHeight,
                padding, 15162906, 0, panelX + textInset, winY, 320 - (panelX + textInset), null)[1]
                + GameMain.lineHeight + padding;
        Renderer.drawRegion(graphics, titles, 0, titles.getHeight() / 3, titles.getWidth(), titles.getHeight() / 3, 0,
                panelX + leftInset, loseTitleY, 0);
        int loseY = loseTitleY + (titles.getHeight() / 3 + padding);
        String loseText = mapData.loseTexts[mapData.stage];
        graphics.setColor(1426804);
        UiUtil.drawText(graphics, loseText, 0, loseText.length(), GameMain.charWidth, GameMain.lineHeight, padding,
                1426804, 0, panelX + textInset, loseY, 320 - (panelX + textInset), null);
    }

    private void drawBanner(Graphics graphics, String text, int color, int x, int y) {
        graphics.setColor(6439225);
        graphics.fillRect(x, y, 320, GameMain.lineHeight + 10);
        graphics.setColor(4927770);
        graphics.drawRect(x - 2, y - 2, 323, GameMain.lineHeight + 10 + 3);
        graphics.setColor(44799);
        graphics.drawRect(x - 1, y - 1, 321, GameMain.lineHeight + 10 + 1);
        graphics.setColor(color);
        UiUtil.drawText(graphics, text, 0, text.length(), GameMain.charWidth, GameMain.lineHeight, 0, color, 0,
                x + (320 - text.length() * GameMain.charWidth) / 2, y + 5, 320, null);
    }

    private boolean showRewards(Role unit) {
        if (unit != null && unit.camp != 2) {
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
        for (int i = 0; i < Inventory.gained.size(); i++) {
            short[] item = (short[]) Inventory.gained.elementAt(i);
            buffer.append(Inventory.nameOf(item[0]));
            buffer.append('\uff0b');
            buffer.append(item[1]);
            buffer.append('\uff01');
            Inventory.add(item[0], item[1], null);
        }
        Inventory.clearGained();
        floatingText = null;
        floatingText = buffer.length() != 0 ? buffer.toString() : null;
        floatingTextStart = 0L;
        floatingTextSize = UiUtil.measureText(floatingText, GameMain.charWidth, GameMain.lineHeight, 1, 320);
        return false;
    }

    public final boolean tryOpenChest(Role unit) {
        int[] cells;
        if ((cells = Role.rangeCells(unit, (byte) 0, 0, 1, unit.col, unit.row)) != null) {
            for (int i = 0; i < cells.length; i += 2) {
                Role found;
                TreasureBox box;
                if ((found = (Role) GameMain.currentMap.get(new Short(GameMain.battleMap.tileMap.cellKey(cells[i], cells[i + 1])))) != null
                        && found.id < 0
                        && !(box = (TreasureBox) found).opened) {
                    if (box.kind != 2) {
                        if (box.kind != 0 && (box.kind != 1 || !GameMain.hasKey())) {
                            GameMain.messageBox.showMessage((short) -1, (short) 0, (short) 0, (short) 0,
                                    "\u5b9d\u7bb1\u7d27\u7d27\u9501\u7740\uff0c\u65e0\u6cd5\u6253\u5f00", 4927770,
                                    (byte) 0, (byte) -1, null);
                        } else if (Inventory.tryAdd(box.itemId, true, true, false)) {
                            GameMain.openChest(box.id);
                        }
                        return true;
                    }
                    if (unit.attrs[29] != 0 && Inventory.tryAdd(box.itemId, true, true, false)) {
                        GameMain.openChest(box.id);
                        GameMain.removeUnit(box.id);
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    private void startIntro() {
        introSprite = new Sprite(103, 0, 0);
        introStart = System.currentTimeMillis();
        introPosX = 0;
        introPosY = 320;
        introY = (240 - introSprite.height - 4) / 2;
        introSprite.setPosition(160, introY + 2);
        layoutBriefing();
    }

    private void releaseIntro() {
        if (introSprite != null) {
            introSprite.release();
            introSprite = null;
        }
        ImageCache.cache.remove(new Integer(100));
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
        introPosX = UiUtil.ease(0, 320000, introStart, introTimeOffset, introSpeed) / 1000;
        introPosY = UiUtil.ease(320000, 0, introStart, -introTimeOffset, -introSpeed) / 1000;
        if (introPosX == 320 && introPosY == 0) {
            introSprite.play(0, 1);
        }
        return true;
    }

    private void drawIntro(Graphics graphics) {
        if (introPosX == 320 && introPosY == 0) {
            introSprite.draw(graphics, 0);
            if (!introSprite.playing) {
                drawBriefing(graphics);
            }
        }
    }

    public static final void setStatusUnit(Role unit) {
        GameMain.canvas.hud.focusUnit = unit;
    }

    public static final boolean resetPreview() {
        previewMagic = 0;
        previewDef = 0;
        previewAtk = 0;
        previewHp = 0;
        showHoverInfo = false;
        return false;
    }

    public static final void drawUnitInfo(Graphics graphics, Role unit, int x, int y) {
        if (UiUtil.fontImage == null) {
            UiUtil.initFont();
        }
        UiUtil.drawPanel(graphics, (short) 338, x + 0, y + 0, 320, 40);
        graphics.setColor(8609061);
        graphics.fillRect(x + 0, y + 0 + 40, 320, 17);
        Image portrait;
        if (unit.camp == 1) {
            portrait = ImageCache.get(14, false).getImage(1);
        } else {
            portrait = ImageCache.get(13, false).getImage(0);
        }
        Renderer.drawRegion(graphics, portrait, unit.id < 512 ? 0 : unit.portraitIndex * 20, 0, 20, 20, 0, x + 8, y + 11, 0);
        Image icons = ImageCache.get(525, false).image;
        if (!unit.canAct) {
            Renderer.drawRegion(graphics, icons, 0, 28, 16, 7, 0, x + 80, y + 8, 0);
        }
        Renderer.drawRegion(graphics, icons, 0, 14, 16, 7, 0, x + 33, y + 9, 0);
        UiUtil.drawNumber(graphics, unit.level, x + 55, y + 7, 5, false, 20);
        graphics.drawString(unit.name, x + 33, y + 19, 0);
        y += 5;
        Renderer.drawRegion(graphics, icons, 0, 0, 16, 7, 0, x + 197, y + 1, 0);
        int hpWidth;
        if (unit.hp - previewHp > 9999) {
            for (int k = 0; k < 4; k++) {
                Renderer.drawFrame(graphics, 718, x + 218 + k * 5, y + 0, 1, -1, 0, 0);
            }
            hpWidth = 20;
        } else {
            hpWidth = UiUtil.drawNumber(graphics, unit.hp - previewHp, x + 218, y + 0, 0, false, 20);
        }
        UiUtil.drawSeparator(graphics, 0, x + 218 + hpWidth, y + 0, 0);
        int hpOffset = hpWidth + UiUtil.separatorSizes[0][0];
        if (unit.maxHp > 9999) {
            for (int k = 0; k < 4; k++) {
                Renderer.drawFrame(graphics, 718, x + 218 + hpOffset + k * 6, y + 0, 0, -1, 0, 0);
            }
        } else {
            UiUtil.drawNumber(graphics, unit.maxHp, x + 218 + hpOffset, y + 0, 7, false, 0);
        }
        if (previewHp != 0) {
            UiUtil.drawNumber(graphics, previewHp, x + 274, y + 0, 0, true, 0);
        }
        Renderer.drawRegion(graphics, icons, 0, 7, 16, 7, 0, x + 197, y + 12, 0);
        int mpWidth = UiUtil.drawNumber(graphics, unit.mp - previewAtk, x + 218, y + 11, 1, false, 20);
        UiUtil.drawSeparator(graphics, 1, x + 218 + mpWidth, y + 11, 0);
        int mpOffset = mpWidth + UiUtil.separatorSizes[1][0];
        UiUtil.drawNumber(graphics, unit.maxMp, x + 218 + mpOffset, y + 11, 7, false, 0);
        if (previewAtk != 0) {
            UiUtil.drawNumber(graphics, previewAtk, x + 274, y + 11, 1, true, 0);
        }
        Renderer.drawRegion(graphics, icons, 0, 35, 16, 7, 0, x + 197, y + 23, 0);
        int spWidth = UiUtil.drawNumber(graphics, unit.sp - previewDef, x + 218, y + 22, 3, false, 20);
        UiUtil.drawSeparator(graphics, 3, x + 218 + spWidth, y + 22, 0);
        int spOffset = spWidth + UiUtil.separatorSizes[3][0];
        UiUtil.drawNumber(graphics, unit.maxSp, x + 218 + spOffset, y + 22, 7, false, 0);
        if (previewDef != 0) {
            UiUtil.drawNumber(graphics, previewDef, x + 250, y + 22, 3, true, 0);
        }
        Renderer.drawRegion(graphics, icons, 0, 21, 16, 7, 0, x + 266, y + 24, 0);
        // Experience before the pending gain, kept within 0..99
        int expShown = (unit.exp + (previewMagic / 100 + (unit.exp < previewMagic % 100 ? 1 : 0)) * 100 - previewMagic) % 100;
        if (unit.camp == 1) {
            expShown = unit.morale;
        }
        UiUtil.drawNumber(graphics, expShown, x + 282, y + 23, 5, false, 20);
        if (previewMagic != 0) {
            UiUtil.drawNumber(graphics, previewMagic, x + 302, y + 23, 5, true, 0);
        }
        drawStatusIcons(graphics, unit, x + 0, y + 40, 320, 40);
    }

    public static final void drawStatusIcons(Graphics graphics, Role unit, int x, int y, int width, int height) {
        int startX = x;
        for (int i = 0; i < unit.statusEffects.length; i++) {
            if (unit.statusEffects[i] != 0) {
                ImageSet icon = ImageCache.get(statIcons[i], false);
                if (x + Renderer.frameWidth(statIcons[i], icon.frameCount() - 1) >= startX + width) {
                    y += 17;
                    x = startX;
                }
                icon.drawFrame(graphics, x, y, 0, icon.frameCount() - 1, 0, 0);
                x += Renderer.frameWidth(statIcons[i], icon.frameCount() - 1);
            }
        }
        for (int i = 0; i < 5; i++) {
            for (int k = 0; k < unit.equipFlags[i].length; k++) {
                if (unit.equipFlags[i][k] != 0) {
                    ImageSet icon = ImageCache.get(equipIcons[i * unit.equipFlags[i].length + k], false);
                    if (x + Renderer.frameWidth(equipIcons[i * unit.equipFlags[i].length + k], icon.frameCount() - 1) >= startX + width) {
                        y += 17;
                        x = startX;
                    }
                    icon.drawFrame(graphics, x, y, 0, icon.frameCount() - 1, 0, 0);
                    x += Renderer.frameWidth(equipIcons[i * unit.equipFlags[i].length + k], icon.frameCount() - 1);
                }
            }
        }
    }

    public final void endPhase(String text, short newState) {
        this.state = newState;
    }

    private void collectTransfers(Vector units) {
        for (int i = 0; i < units.size(); i++) {
            Role unit;
            if ((unit = (Role) units.elementAt(i)) != null && unit.statusEffects[1] != 0) {
                transferUnits.addElement(unit);
            }
        }
    }
}
