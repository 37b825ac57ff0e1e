/*
 * Runs a world-map screen whose nodes, loaded by GameData.loadWorldMap, move between three shared
 * static lists: available, pending (conditions now met) and unlocked (shown and selectable). State
 * 1 of update reveals pending nodes one at a time with a blink. State 2 moves a cursor that snaps
 * onto unlocked nodes and opens a choice dialog; state 3 waits on that dialog and state 4 plays
 * scripted text. loadStep prepares the screen across successive calls and picks the starting
 * state. save and load persist unlocked ids and every node's flags in one fixed order, and
 * applyNodeEffects checks one entry's requirements before running failure effects or transition
 * commands.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LevelMap {
    /**
     * Full node table from GameData.loadWorldMap; entries may be null, which loadNodes skips, and
     * currentNode indexes into it.
     */
    public static SpriteData[] nodes = null;
    /**
     * Nodes not yet revealed; refreshAvailable scans this list and moves qualifying nodes out of
     * it.
     */
    public static Vector available;
    /**
     * Revealed nodes in reveal order; selectedIndex and collectSelectedFlags index into this list,
     * and save writes ids in this order.
     */
    public static Vector unlocked;
    /**
     * Nodes whose conditions held on the last refreshAvailable pass, waiting to be revealed; state
     * 1 of update treats index 0 as the node currently shown.
     */
    public static Vector pending;
    /**
     * Positions of the true entries in the selected node's flags, rebuilt by collectSelectedFlags
     * and used to pick dialog labels.
     */
    public static short[] selectedIndices;
    /**
     * Cursor position in map coordinates; paint subtracts the camera offset, and state 2 clamps it
     * to the current map's view size.
     */
    public static int cursorX;
    public static int cursorY;
    /**
     * Milliseconds each pending node blinks before it joins unlocked.
     */
    public static long stepDelay;
    /**
     * Length in milliseconds of one blink phase; with stepDelay 1500 a reveal passes through 15
     * phases, and the even ones draw the node.
     */
    public static long blinkPeriod;
    /**
     * Start of the current reveal, set in loadStep step 4 and again after each node is moved to
     * unlocked.
     */
    public static long startTime;
    public static boolean blink;
    /**
     * Index into nodes of the node the cursor starts on and the camera returns to; state 2 marks
     * it with an extra asset.
     */
    public static int currentNode;
    /**
     * Index into unlocked of the node under the cursor, or -1 after any cursor movement until the
     * cursor snaps onto a node again.
     */
    public static int selectedIndex;
    public static Sprite cursorSprite;
    /**
     * Screen state read by update and paint: 1 reveals pending nodes, 2 browses with the cursor, 3
     * shows a dialog, 4 shows script text; 0 draws only the map and nodes.
     */
    public static short state;
    /**
     * Unlocked nodes that get an extra animated marker; created on first use by highlight.
     */
    private static Vector highlighted;
    private static Sprite highlightSprite;

    static { LevelMap.available = new Vector(); LevelMap.unlocked = new Vector(); LevelMap.pending = new Vector(); LevelMap.cursorX = 0; LevelMap.cursorY = 0; LevelMap.stepDelay = 1500L; LevelMap.blinkPeriod = 100L; LevelMap.startTime = 0L; LevelMap.blink = false; LevelMap.currentNode = 0; LevelMap.selectedIndex = 0; LevelMap.cursorSprite = null; LevelMap.state = 0; LevelMap.highlighted = null; LevelMap.highlightSprite = null; }

    /**
     * Replaces the node table and rebuilds the lists from scratch: each non-null node starts in
     * available, and pending and unlocked are emptied. nodes is cleared first, so if loading
     * throws IOException it stays null and the error is only printed.
     */
    public static final void loadNodes() {
        try {
            nodes = null;
            nodes = GameData.loadWorldMap();

            LevelMap.available.removeAllElements();
            LevelMap.pending.removeAllElements();
            LevelMap.unlocked.removeAllElements();

            for (int i = 0; i < LevelMap.nodes.length; ++i) {
                if (LevelMap.nodes[i] == null) {
                    Log.log("nodes[" + i + "] = null");
                } else {
                    LevelMap.available.addElement(LevelMap.nodes[i]);
                }
            }
        } catch (final IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the node table and empties all three lists; load reloads the table when it finds nodes
     * null.
     */
    public static final void clearNodes() {
        LevelMap.nodes = null;
        LevelMap.available.removeAllElements();
        LevelMap.pending.removeAllElements();
        LevelMap.unlocked.removeAllElements();
    }

    /**
     * Writes a short count, one short kind id per unlocked node, then every flag of every node in
     * table order; load reads the same layout, so flag array lengths must match between the two.
     */
    public static final void save(final DataOutputStream out) throws IOException {
        // Cleared on the first null entry in unlocked, which load leaves behind when a saved id is
        // not found.
        boolean allValid = true;

        SpriteData node;
        int i;
        int j;
        for (i = 0; i < LevelMap.unlocked.size(); ++i) {
            if ((node = (SpriteData) LevelMap.unlocked.elementAt(i)) == null) {
                allValid = false;
                Log.log("unlockedNodes: " + i + " is null");
                break;
            }
        }

        // With a null entry present, unlocked is rebuilt: every non-null node returns to
        // available, refreshAvailable moves those whose conditions hold into pending, and all of
        // those become unlocked, so the count written below matches the ids written.
        if (!allValid) {
            LevelMap.unlocked.removeAllElements();
            LevelMap.available.removeAllElements();

            for (i = 0; i < LevelMap.nodes.length; ++i) {
                if (LevelMap.nodes[i] == null) {
                    Log.log("nodes[" + i + "] = null");
                } else {
                    LevelMap.available.addElement(LevelMap.nodes[i]);
                }
            }

            refreshAvailable();

            for (i = 0; i < LevelMap.pending.size(); ++i) {
                node = (SpriteData) LevelMap.pending.elementAt(i);
                LevelMap.unlocked.addElement(node);
            }

            // Pending is emptied because its nodes went straight to unlocked without a reveal.
            LevelMap.pending.removeAllElements();
        }

        // Written before the ids; load reads exactly this many shorts.
        out.writeShort(LevelMap.unlocked.size());

        for (i = 0; i < LevelMap.unlocked.size(); ++i) {
            if ((node = (SpriteData) LevelMap.unlocked.elementAt(i)) == null) {
                Log.log(i + " wmn = null");
            } else {
                out.writeShort(node.kind);
            }
        }

        // Flags are written for every node, revealed or not, so their values are kept apart from
        // unlocking.
        for (i = 0; i < LevelMap.nodes.length; ++i) {
            for (j = 0; j < LevelMap.nodes[i].flags.length; ++j) {
                out.writeBoolean(LevelMap.nodes[i].flags[j]);
            }
        }

    }

    /**
     * Resets the lists so all nodes are available (loading the table if none is held), then moves
     * each saved id into unlocked and overwrites every node's flags from the stream.
     */
    public static final void load(final DataInputStream in) throws IOException {
        if (LevelMap.nodes != null) {
            LevelMap.available.removeAllElements();
            LevelMap.pending.removeAllElements();
            LevelMap.unlocked.removeAllElements();

            for (int i = 0; i < LevelMap.nodes.length; ++i) {
                LevelMap.available.addElement(LevelMap.nodes[i]);
            }
        } else {
            loadNodes();
        }

        final short count = in.readShort();

        for (int j = 0; j < count; ++j) {
            final short id = in.readShort();
            // Only available is searched, so an unknown id, or one read a second time, yields null
            // and that null is still appended; loadStep step 1 drops such entries and save
            // rebuilds the list when it meets one.
            final SpriteData node = findNodeById(id);
            LevelMap.unlocked.addElement(node);
            LevelMap.available.removeElement(node);
        }

        // Reads flags in the same node and flag order that save wrote them.
        for (int j = 0; j < LevelMap.nodes.length; ++j) {
            for (int k = 0; k < LevelMap.nodes[j].flags.length; ++k) {
                LevelMap.nodes[j].flags[k] = in.readBoolean();
            }
        }

    }

    /**
     * Linear search of available only, returning the first node whose kind equals id, or null;
     * unlocked and pending nodes are never found here.
     */
    public static final SpriteData findNodeById(final short id) {
        for (int i = 0; i < LevelMap.available.size(); ++i) {
            final SpriteData node = (SpriteData) LevelMap.available.elementAt(i);
            if (node.kind == id) {
                return node;
            }
        }

        return null;
    }

    /**
     * Membership test on unlocked through Vector.contains.
     */
    public static final boolean isUnlocked(final SpriteData node) {
        return LevelMap.unlocked.contains(node);
    }

    // Moves every available node whose conditions are all met into the pending list.
    public static final void refreshAvailable() {
        int i;
        // Pending is emptied first, so afterwards it holds only the nodes found in this pass.
        LevelMap.pending.removeAllElements();

        for (i = 0; i < LevelMap.available.size(); ++i) {
            final SpriteData node = (SpriteData) LevelMap.available.elementAt(i);
            // Starts true, so a node with an empty columns array qualifies at once.
            boolean candidates = true;

            int j = 0;
            // columns is a flat command list: opcode 1, 2 or 3 followed by two arguments, while
            // any other value is skipped on its own; the loop stops at the first failed check.
            while (j < node.columns.length && candidates) {
                switch (node.columns[j]) {
                case 1:
                    // Opcode 1: QuestManager.hasStatus must accept the two arguments.
                    if (!QuestManager.hasStatus(node.columns[j + 1], node.columns[j + 2])) {
                        candidates = false;
                    }

                    j += 3;
                    break;
                case 2:
                    Role role;
                    // Opcode 2: the character with the given id must exist at a level of at least
                    // the second argument; columns {2, 5, 10} passes only when character 5 is
                    // level 10 or more.
                    if ((role = GameMain.findCharacter(node.columns[j + 1])) != null) {
                        if (node.columns[j + 2] > role.level) {
                            candidates = false;
                        }
                    } else {
                        candidates = false;
                    }

                    j += 3;
                    break;
                case 3:
                    // Opcode 3: ItemEffectManager.hasAmount must accept the two arguments.
                    if (!ItemEffectManager.hasAmount(node.columns[j + 1], node.columns[j + 2])) {
                        candidates = false;
                    }

                    j += 3;
                    break;
                default:
                    ++j;
                    break;
                }
            }

            if (candidates) {
                LevelMap.available.removeElement(node);
                LevelMap.pending.addElement(node);
                // Removing from available shifts the next node into slot i, so i steps back to
                // examine it.
                --i;
            }
        }

    }

    /**
     * Empties the highlight list and calls markTargets(null) on every quest; the list and the
     * highlight sprite stay allocated.
     */
    public static final void clearHighlights() {
        if (LevelMap.highlighted != null) {
            LevelMap.highlighted.removeAllElements();
        }

        for (int i = 0; i < QuestManager.quests.length; ++i) {
            QuestManager.quests[i].markTargets((MapScene) null);
        }

    }

    /**
     * Adds the first unlocked node whose kind equals id to the highlight list, creating the
     * looping marker sprite and the list on first use; ids not in unlocked are ignored and a node
     * already listed is not added again.
     */
    public static final void highlight(final short id) {
        for (int i = 0; i < LevelMap.unlocked.size(); ++i) {
            final SpriteData node = (SpriteData) LevelMap.unlocked.elementAt(i);
            if (node.kind == id) {
                if (LevelMap.highlightSprite == null) {
                    LevelMap.highlightSprite = new Sprite(90, 0, 0);
                    LevelMap.highlightSprite.play(0, -1);
                }

                if (LevelMap.highlighted == null) {
                    LevelMap.highlighted = new Vector();
                }

                if (!LevelMap.highlighted.contains(node)) {
                    LevelMap.highlighted.addElement(node);
                }

                return;
            }
        }

    }

    /**
     * Performs one setup stage per call and returns true once setup is complete, from step 4
     * onward; steps 0 to 3 return false. Later stages rely on earlier ones, as step 3 and update
     * read the map that step 2 builds.
     */
    public static final boolean loadStep(final int step) {
        switch (step) {
        case 0:
            return false;
        case 1:
            // Height 220 here; the transitions in applyNodeEffects and runEffects set it back to
            // 240.
            GameMain.screenHeight = 220;
            if (LevelMap.cursorSprite == null) {
                LevelMap.cursorSprite = new Sprite(48, 0, 0);
                LevelMap.cursorSprite.play(0, -1);
            }

            // Decides which nodes step 3 and state 1 will reveal.
            refreshAvailable();

            // Removes null entries left by load, stepping i back after each removal so the shifted
            // element is checked.
            for (int i = 0; i < LevelMap.unlocked.size(); ++i) {
                final SpriteData node = (SpriteData) LevelMap.unlocked.elementAt(i);
                if (node == null) {
                    LevelMap.unlocked.removeElementAt(i);
                    --i;
                }
            }

            return false;
        case 2:
            // Releases the previous map's canvas before the garbage collection and the new map
            // load.
            if (GameMain.currentMap != null) {
                GameMain.currentMap.canvas.release();
                GameMain.currentMap = null;
            }

            System.gc();
            GameMain.currentMap = new Battle(ResourceCache.loadMapResource(396, false));
            return false;
        case 3:
            // With nodes to reveal, the camera centres on the first and the screen starts in state
            // 1; otherwise it centres on the current node and goes straight to browsing in state
            // 2.
            if (LevelMap.pending.size() != 0) {
                final SpriteData node = (SpriteData) LevelMap.pending.elementAt(0);
                GameMain.centerCamera(node.rows[0], node.rows[1], true);
                LevelMap.state = 1;
                return false;
            }

            GameMain.centerCamera(LevelMap.nodes[LevelMap.currentNode].rows[0], LevelMap.nodes[LevelMap.currentNode].rows[1], true);
            GameCanvas.clearPressedKeys();
            LevelMap.state = 2;
            clearHighlights();
            return false;
        case 4:
            // Also marks the start of the first reveal when step 3 chose state 1.
            LevelMap.startTime = System.currentTimeMillis();
            // The +35 and +10 offsets put the cursor at the centre of the 70 by 20 hit box that
            // update tests against.
            LevelMap.cursorY = LevelMap.nodes[LevelMap.currentNode].rows[1] + 10;
            LevelMap.cursorX = LevelMap.nodes[LevelMap.currentNode].rows[0] + 35;

            // Selects the unlocked entry matching the current node's kind; if none matches,
            // selectedIndex keeps its previous value.
            for (int i = 0; i < LevelMap.unlocked.size(); ++i) {
                final SpriteData node = (SpriteData) LevelMap.unlocked.elementAt(i);
                if (node.kind == LevelMap.nodes[LevelMap.currentNode].kind) {
                    LevelMap.selectedIndex = i;
                    break;
                }
            }

            GameMain.centerCamera(LevelMap.cursorX, LevelMap.cursorY, false);
            return true;
        default:
            return true;
        }
    }

    /**
     * Drops the references to the map and the cursor sprite; loadStep steps 1 and 2 create them
     * again.
     */
    public static final void releaseSprites() {
        GameMain.currentMap = null;
        LevelMap.cursorSprite = null;
    }

    /**
     * Advances the current state by one frame, reading the node table and the map built by
     * loadStep step 2.
     */
    public static final void update() {
        switch (LevelMap.state) {
        case 1:
            final long current = System.currentTimeMillis();
            // Pending is non-empty here, since loadStep step 3 enters state 1 only with pending
            // nodes and this branch leaves state 1 when it moves the last one.
            final long elapsed = current - LevelMap.startTime;
            if (elapsed < LevelMap.stepDelay) {
                // Even phases show the node: at 250 ms elapsed, 250 / 100 = 2 is even so blink is
                // true; at 350 ms it is 3 and false.
                if (elapsed / LevelMap.blinkPeriod % 2L == 0L) {
                    LevelMap.blink = true;
                } else {
                    LevelMap.blink = false;
                }
            } else {
                LevelMap.blink = false;
                // Once stepDelay has passed the head of pending joins unlocked; with more left the
                // timer restarts and the camera moves to the next node, otherwise the camera
                // returns to the current node and browsing starts.
                if (LevelMap.pending.size() > 1) {
                    LevelMap.unlocked.addElement(LevelMap.pending.elementAt(0));
                    LevelMap.pending.removeElementAt(0);
                    LevelMap.startTime = System.currentTimeMillis();
                    final SpriteData node = (SpriteData) LevelMap.pending.elementAt(0);
                    GameMain.centerCamera(node.rows[0], node.rows[1], false);
                } else {
                    LevelMap.unlocked.addElement(LevelMap.pending.elementAt(0));
                    LevelMap.pending.removeElementAt(0);
                    GameMain.centerCamera(LevelMap.nodes[LevelMap.currentNode].rows[0], LevelMap.nodes[LevelMap.currentNode].rows[1], false);
                    GameCanvas.clearPressedKeys();
                    LevelMap.state = 2;
                    GameCanvas.clearPressedKeys();
                    clearHighlights();
                }
            }
            break;
        case 2:
            boolean moved = false;
            // Each held key moves the cursor 10 units and clears the selection; keys 1 and 2
            // change y, keys 4 and 8 change x, so two keys held together move diagonally. Results
            // are clamped to zero and to the map's view size.
            if (GameCanvas.isKeyDown(1)) {
                LevelMap.cursorY -= 10;
                LevelMap.cursorY = LevelMap.cursorY < 0 ? 0 : LevelMap.cursorY;
                moved = true;
                LevelMap.selectedIndex = -1;
            }

            if (GameCanvas.isKeyDown(2)) {
                LevelMap.cursorY += 10;
                LevelMap.cursorY = LevelMap.cursorY > GameMain.currentMap.viewHeight ? GameMain.currentMap.viewHeight : LevelMap.cursorY;
                moved = true;
                LevelMap.selectedIndex = -1;
            }

            if (GameCanvas.isKeyDown(4)) {
                LevelMap.cursorX -= 10;
                LevelMap.cursorX = LevelMap.cursorX < 0 ? 0 : LevelMap.cursorX;
                moved = true;
                LevelMap.selectedIndex = -1;
            }

            if (GameCanvas.isKeyDown(8)) {
                LevelMap.cursorX += 10;
                LevelMap.cursorX = LevelMap.cursorX > GameMain.currentMap.viewWidth ? GameMain.currentMap.viewWidth : LevelMap.cursorX;
                moved = true;
                LevelMap.selectedIndex = -1;
            }

            int i;
            // Snapping runs only on frames without movement, and the first matching node wins.
            // Bounds are strict, so a cursor exactly on a box edge does not snap; a node at (100,
            // 50) and cursor (120, 60) give cursor (135, 60) and that node's index.
            if (!moved) {
                // Snap the cursor to the centre of the node it is hovering over.
                for (i = 0; i < LevelMap.unlocked.size(); ++i) {
                    final SpriteData candidate = (SpriteData) LevelMap.unlocked.elementAt(i);
                    if (LevelMap.cursorY > candidate.rows[1] && LevelMap.cursorY < candidate.rows[1] + 20 && LevelMap.cursorX > candidate.rows[0] && LevelMap.cursorX < candidate.rows[0] + 70) {
                        LevelMap.cursorY = candidate.rows[1] + 10;
                        LevelMap.cursorX = candidate.rows[0] + 35;
                        LevelMap.selectedIndex = i;
                        GameMain.scrollTo(LevelMap.cursorX, LevelMap.cursorY);
                        break;
                    }
                }
            } else {
                GameMain.scrollTo(LevelMap.cursorX, LevelMap.cursorY);
            }

            // A tap of key 65536 opens the dialog for the selected node; with nothing selected it
            // returns at once, which also skips the cursor sprite update for that frame.
            if (GameCanvas.isKeyTapped(65536)) {
                if (LevelMap.selectedIndex < 0) {
                    return;
                }

                final SpriteData node = (SpriteData) LevelMap.unlocked.elementAt(LevelMap.selectedIndex);
                if (!isUnlocked(node)) {
                    return;
                }

                collectSelectedFlags(LevelMap.selectedIndex);
                // When the node has no true flags nothing opens and the state stays 2.
                if (LevelMap.selectedIndices.length != 0) {
                    final String[] labels = new String[LevelMap.selectedIndices.length];
                    final byte[] styles = new byte[LevelMap.selectedIndices.length];

                    for (i = 0; i < LevelMap.selectedIndices.length; ++i) {
                        labels[i] = node.labels[LevelMap.selectedIndices[i]];
                        // Only flags that are set contribute labels, in flag order, each with
                        // style 40.
                        styles[i] = 40;
                    }

                    GameMain.dialogs.show(null, (byte) 26, labels, styles, 2);
                    LevelMap.state = 3;
                }
            }

            if (LevelMap.cursorSprite != null) {
                LevelMap.cursorSprite.update();
            }
            break;
        case 3:
            // Waits for the dialog queue to empty, then clears pressed keys before returning to
            // browsing so keys pressed during the dialog are not read as a new tap.
            if (GameMain.dialogs.queue.size() != 0) {
                GameMain.dialogs.update(GameMain.instance);
            } else {
                GameCanvas.clearPressedKeys();
                LevelMap.state = 2;
            }
            break;
        case 4:
            // When StageManager.advanceText(70) reports true, the script runs and the state
            // becomes 3.
            if (StageManager.advanceText(70)) {
                StageManager.runScript();
                LevelMap.state = 3;
            }
        }

    }

    /**
     * Redraws the whole 320 by 240 screen: map, unlocked nodes and highlight markers, then the
     * overlays and header for the current state.
     */
    public static final void paint(final Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        // Camera values are divided by 1000, so a cameraX of 45000 gives an offset of 45;
        // subtracting 20 on y draws the map 20 pixels lower, below the 20-pixel header.
        final int offsetX = GameMain.cameraX / 1000;
        final int offsetY = GameMain.cameraY / 1000 - 20;
        if (GameMain.currentMap != null) {
            GameMain.currentMap.canvas.draw(g, offsetX, offsetY, -1, -1, 0, 0);
        }

        final int count = LevelMap.unlocked.size();

        int i;
        SpriteData node;
        for (i = 0; i < count; ++i) {
            if ((node = (SpriteData) LevelMap.unlocked.elementAt(i)) == null) {
                Log.log(i + " = null");
            } else {
                // The node's count field is the asset id drawn at its map position.
                Asset.drawAsset(g, node.count, node.rows[0] - offsetX, node.rows[1] - offsetY, 0, -1, 0, 0);
            }
        }

        if (LevelMap.highlighted != null) {
            if (LevelMap.highlightSprite != null) {
                // The highlight animation advances here, once per paint, not in update.
                LevelMap.highlightSprite.update();
            }

            i = LevelMap.highlighted.size();

            for (int j = 0; j < i; ++j) {
                node = (SpriteData) LevelMap.highlighted.elementAt(j);
                // Each marker sits 7 right of and 46 below its node's origin.
                LevelMap.highlightSprite.setPosition(node.rows[0] - offsetX + 7, node.rows[1] - offsetY + 46);
                LevelMap.highlightSprite.draw(g, 0);
            }
        }

        switch (LevelMap.state) {
        case 1:
            // The node being revealed is still in pending, not unlocked, so it appears only while
            // blink is true.
            if (LevelMap.pending.size() > 0 && LevelMap.blink) {
                final SpriteData blinking = (SpriteData) LevelMap.pending.elementAt(0);
                Asset.drawAsset(g, blinking.count, blinking.rows[0] - offsetX, blinking.rows[1] - offsetY, 0, -1, 0, 0);
            }

            paintHeader(g);
            break;
        case 2:
            // Marks the current node with an asset 10 pixels above its origin.
            Asset.drawAsset(g, 365, LevelMap.nodes[LevelMap.currentNode].rows[0] - offsetX, LevelMap.nodes[LevelMap.currentNode].rows[1] - offsetY - 10, -1, -1, 0, 0);
            LevelMap.cursorSprite.setPosition(LevelMap.cursorX - offsetX, LevelMap.cursorY - 10 - offsetY);
            LevelMap.cursorSprite.draw(g, 0);
            paintHeader(g);
            g.setClip(0, 0, 320, 240);
            if (LevelMap.selectedIndex >= 0) {
                final SpriteData selected = (SpriteData) LevelMap.unlocked.elementAt(LevelMap.selectedIndex);
                final int[] size = Hud.measureText(selected.text, GameMain.charWidth, GameMain.lineHeight, 0, 320);
                // Centres the selected node's text horizontally: a measured width of 120 gives x =
                // (320 - 120) / 2 = 100.
                Hud.drawOutlinedText(g, selected.text, 0, selected.text.length(), GameMain.charWidth, GameMain.lineHeight, 0, 11138808, 0, (320 - size[0]) / 2, 1, 320, null);
            }
            break;
        case 3:
            paintHeader(g);
            if (GameMain.dialogs.queue != null && GameMain.dialogs.queue.size() != 0) {
                GameMain.dialogs.paint(g, 0, 0);
            }
            break;
        case 4:
            paintHeader(g);
            // Text box over the bottom 70 rows, from y 170 to 240.
            StageManager.paintText(g, 0, 170, 320, 70, Asset.getSprite(338));
            break;
        default:
            break;
        }

    }

    /**
     * Draws a 20-pixel tiled strip across the top, then at y 20 two 160-wide gradient bars with
     * swapped end colours meeting at the centre, plus one asset at (0, 20).
     */
    private static void paintHeader(final Graphics g) {
        g.setColor(0);
        Hud.drawTiled(g, (short) 338, 0, 0, 320, 20);
        Hud.drawGradientRect(g, 0, 20, 160, 1, 5521671, 14404635, 9, false);
        Hud.drawGradientRect(g, 160, 20, 160, 1, 14404635, 5521671, 9, false);
        Asset.drawAsset(g, 366, 0, 20, -1, -1, 0, 0);
    }

    /**
     * Rebuilds selectedIndices from the true entries of the unlocked node at index i; flags
     * {false, true, true} give {1, 2}, and no true flags give an empty array.
     */
    private static void collectSelectedFlags(final int i) {
        final Vector indices = new Vector();
        final SpriteData node = (SpriteData) LevelMap.unlocked.elementAt(i);

        for (int j = 0; j < node.flags.length; ++j) {
            if (node.flags[j]) {
                indices.addElement(new Short((short) j));
            }
        }

        LevelMap.selectedIndices = null;
        LevelMap.selectedIndices = new short[indices.size()];

        for (int j = 0; j < LevelMap.selectedIndices.length; ++j) {
            LevelMap.selectedIndices[j] = ((Short) indices.elementAt(j)).shortValue();
        }

    }

    /**
     * Reads the node at selectedIndex, not at index; index chooses which row of that node's frames
     * and frameOffsets is used. Each non-zero id in the frames row must pass checkRequirements,
     * and the first that fails has its effects run and ends the call without any transition.
     */
    public static final void applyNodeEffects(final int index) {
        int j = 0;
        int k = 0;
        final SpriteData node = (SpriteData) LevelMap.unlocked.elementAt(LevelMap.selectedIndex);

        for (j = 0; j < node.frames[index].length; ++j) {
            if (node.frames[index][j] != 0) {
                if (!checkRequirements(node.frames[index][j])) {
                    runEffects(node.frames[index][j]);
                    return;
                }

                Log.log("pass");
            }
        }

        // With all requirements met, frameOffsets[index] is read as commands: 1 enters a map and
        // places the hero (5 entries), 2 changes scene state (2 entries), 3 enters a stage (3
        // entries); any other value is skipped on its own.
        final short[] frame = node.frameOffsets[index];
        while (k < frame.length) {
            switch (frame[k]) {
                case 1:
                    GameMain.enterMap(frame[k + 1]);
                    // Character 1 becomes the hero when present, otherwise character 2.
                    GameMain.instance.mapScene.hero = GameMain.findCharacter((short) 1);
                    if (GameMain.instance.mapScene.hero == null) {
                        GameMain.instance.mapScene.hero = GameMain.findCharacter((short) 2);
                    }

                    Role.setPosition(GameMain.instance.mapScene.hero, frame[k + 2], frame[k + 3], 0, frame[k + 4]);
                    // Each transition restores the 240 screen height that loadStep step 1 reduced
                    // to 220.
                    GameMain.screenHeight = 240;
                    k += 5;
                    break;
                case 2:
                    Scene.changeState(frame[k + 1]);
                    GameMain.screenHeight = 240;
                    k += 2;
                    break;
                case 3:
                    GameMain.enterStage(frame[k + 1], frame[k + 2]);
                    GameMain.screenHeight = 240;
                    k += 3;
                    break;
                default:
                    k++;
                    break;
            }
        }
    }

    /**
     * Runs the command list from GameData.getRoleExtra(id); a null list does nothing and an
     * unknown opcode ends the whole run. Opcodes 1 to 7 take 4, 2, 5, 3, 1, 2 and 2 entries.
     */
    private static void runEffects(final short id) {
        final short[] script = GameData.getRoleExtra(id);
        if (script != null) {
            int i = 0;

            while (i < script.length) {
                switch (script[i]) {
                    case 1:
                        final TextData token;
                        // Opcode 1: when StageManager supplies a token, its counter is set and the
                        // screen switches to state 4 so update plays its text.
                        if ((token = StageManager.activateOrDefault(script[i + 1], script[i + 2])) != null) {
                            token.counter = script[i + 3];
                            StageManager.current = token;
                            LevelMap.state = 4;
                        }

                        i += 4;
                        break;
                    case 2:
                        Scene.changeState(script[i + 1]);
                        GameMain.screenHeight = 240;
                        i += 2;
                        break;
                    case 3:
                        // Here the hero is positioned before the map is entered.
                        Role.setPosition(GameMain.instance.mapScene.hero, script[i + 2], script[i + 3], 0, script[i + 4]);
                        GameMain.enterMap(script[i + 1]);
                        GameMain.screenHeight = 240;
                        i += 5;
                        break;
                    case 4:
                        GameMain.enterStage(script[i + 1], script[i + 2]);
                        GameMain.screenHeight = 240;
                        i += 3;
                        break;
                    case 5:
                        // Opcode 5 has no arguments.
                        ++i;
                        break;
                    case 6:
                        QuestManager.unlockQuest(script[i + 1]);
                        i += 2;
                        break;
                    case 7:
                        QuestManager.completeQuest(script[i + 1]);
                        i += 2;
                        break;
                    default:
                        return;
                }
            }
        }

    }

    /**
     * Returns true when the id has no condition list or every condition holds, and false at the
     * first failure or unknown opcode. Opcodes 2 and 3 here mean item amount and character level,
     * the reverse of their meanings in refreshAvailable; {3, 1, 5} passes only if character 1
     * exists at level 5 or more.
     */
    private static boolean checkRequirements(final short id) {
        final short[] conditions = GameData.getRoleContent(id);
        if (conditions == null) {
            return true;
        }

        Log.logNewLine();
        int i = 0;

        while (i < conditions.length) {
            switch (conditions[i]) {
                // Opcode 0 is skipped on its own.
                case 0:
                    ++i;
                    break;
                case 1:
                    if (!QuestManager.hasStatus(conditions[i + 1], conditions[i + 2])) {
                        return false;
                    }

                    i += 3;
                    break;
                case 2:
                    if (!ItemEffectManager.hasAmount(conditions[i + 1], conditions[i + 2])) {
                        return false;
                    }

                    i += 3;
                    break;
                case 3:
                    Role role;
                    if ((role = GameMain.findCharacter(conditions[i + 1])) == null || role.level < conditions[i + 2]) {
                        return false;
                    }

                    i += 3;
                    break;
                default:
                    return false;
            }
        }

        return true;
    }
}
