/*
 * Holds an isometric battle map: a grid of tile values whose low six bits are heights, a fixed
 * array of NodeMarker sprites read from the map stream, and up to eight layers of Entity objects
 * sorted by id. load must run before the other methods, since it fills the grid, the sprites and
 * the screen offsets that tileToPixelX and tileToPixelY add. draw merges sprites and entities in
 * one pass, so each entity is painted before the first sprite whose tileId exceeds the entity's
 * id. updateAnimations advances both sets, and addMarker, removeMarker and relayObject keep the
 * layers sorted so the merge stays valid.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MarkerElement extends Asset {

    public NodeMarker[] sprites;
    public int width;
    public int height;
    public int halfTileWidth;
    public int halfTileHeight;
    public int screenOffsetX;
    public int screenOffsetY;
    public short[][] tiles; // low six bits hold the tile height.

    public int anchorX;
    public int anchorY;
    public int baseHeight;

    public Hashtable cache2;

    /**
     * Indexed by Entity kind minus one, so kinds must be 1 to 8; an emptied layer is set back to
     * null.
     */
    public Vector[] layers = null;
    /**
     * Per-layer read position used by draw; -1 marks a layer with nothing left to draw in the
     * current pass.
     */
    public int[] layerCursor = null;

    public Vector objects;
    public Vector effects;
    /**
     * Keys are Short tile ids. A sprite whose tileId is present is drawn even when it is not
     * alive.
     */
    public Hashtable activeIds;

    public MarkerElement() {
        sprites = null;
        layers = null;
        layerCursor = null;

        layers = new Vector[8];
        layerCursor = new int[8];
    }

    public final void load(DataInputStream stream) throws IOException {
        if (stream == null) {
            return;
        }

        activeIds = new Hashtable();

        width = stream.readInt();
        height = stream.readInt();
        halfTileWidth = stream.readInt();
        halfTileHeight = stream.readInt();
        // The outer index runs over width and the inner over height, matching the tiles[y][x]
        // reads elsewhere, and values are read in that order.
        tiles = new short[width][height];

        for (int rows = 0; rows < tiles.length; rows++) {
            for (int columns = 0; columns < tiles[rows].length; columns++) {
                tiles[rows][columns] = stream.readShort();
            }
        }

        anchorX = stream.readInt();
        anchorY = stream.readInt();
        baseHeight = stream.readInt();

        int offsetX = stream.readInt();
        int offsetY = stream.readInt();

        // Sprites come after the header and before the offsets are applied, so the stream must
        // follow this order.
        loadSprites(stream);

        // Chooses screen offsets so the anchor tile at baseHeight lands exactly at (offsetX,
        // offsetY). For example, halfTileWidth 16 and anchor (5,2) give offset 48 and
        // screenOffsetX of offsetX - 48, so tileToPixelX(5,2) = 3*16 + offsetX - 48 = offsetX.
        int offset = Math.abs((anchorX * halfTileWidth) - (anchorY * halfTileWidth));

        screenOffsetX = offsetX + (anchorX > anchorY ? -offset : anchorX < anchorY ? offset : 0);
        screenOffsetY = offsetY + baseHeight * halfTileHeight - (anchorX + anchorY) * halfTileHeight;
    }

    private void loadSprites(DataInputStream stream) throws IOException {
        int numSprites = stream.readInt();
        if (objects == null) {
            objects = new Vector();
        }
        
        // Reloading empties the objects vector before the new sprites are read.
        if (objects.size() != 0) {
            objects.removeAllElements();
        }

        sprites = new NodeMarker[numSprites];
        for (int i = 0; i < sprites.length; i++) {
            // Each record is an int count followed by that many shorts. Only the first eight are
            // passed on, so each record needs at least eight.
            short[] data = new short[stream.readInt()];
            for (int j = 0; j < data.length; j++) {
                data[j] = stream.readShort();
            }
            sprites[i] = new NodeMarker((byte)0, data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7]);
        }
    }

    public final void clear() {
        // Leaves layers and layerCursor null, yet the marker methods and draw index them, so this
        // must be the element's last use.
        tiles = null;

        if (cache2 != null) {
            cache2.clear();
        }
        
        if (objects != null) {
            objects.removeAllElements();
        }
        
        if (effects != null) {
            effects.removeAllElements();
        }
        
        if (activeIds != null) {
            activeIds.clear();
        }
        
        sprites = null;

        if (layers != null) {
            for (int i = 0; i < layers.length; i++) {
                if (layers[i] != null) {
                    layers[i].removeAllElements();
                }
            }
        }
        layers = null;
        layerCursor = null;
    }

    public final boolean addMarker(Entity object) {
        if (object == null) {
            return false;
        }

        // Inserts before the first entity with a larger id, keeping the layer ascending. Equal ids
        // go after existing ones, e.g. inserting 5 into 2, 5, 9 yields 2, 5, 5, 9.
        if (layers[object.getKind() - 1] == null) {
            layers[object.getKind() - 1] = new Vector();
        }

        Vector layer = layers[object.getKind() - 1];
        boolean inserted = false;

        for (int i = 0; i < layer.size(); i++) {
            Entity current = (Entity) layer.elementAt(i);
            if (object.getId() < current.getId()) {
                layer.insertElementAt(object, i);
                inserted = true;
                break;
            }
        }

        if (!inserted) {
            layer.addElement(object);
        }

        return true;
    }

    public final void removeMarker(Entity object) {
        if (object == null) {
            return;
        }
        
        Vector layer;
        if ((layer = layers[object.getKind() - 1]) != null) {
            layer.removeElement(object);

            // Emptied layers become null so draw and updateAnimations skip them.
            if (layer.size() == 0) {
                layers[object.getKind() - 1] = null;
            }
        }
    }

    /**
     * Removes and re-inserts the entity, which returns it to its sorted place after its id
     * changes.
     */
    public final void relayObject(Entity object) {
        if (object == null) {
            return;
        }
        
        Vector layer;
        if ((layer = layers[object.getKind() - 1]) != null) {
            layer.removeElement(object);
            if (layer.size() == 0) {
                layers[object.getKind() - 1] = null;
            }
        }
        addMarker(object);
    }

    public final short tileIndex(int tileX, int tileY) {
        // Row-major index with height as the row length, e.g. height 10 and (3,2) give 23; the
        // result is cast to short.
        return (short) (tileY * height + tileX);
    }

    public final int tileToPixelX(int gridX, int gridY) {
        return (gridX - gridY) * halfTileWidth + screenOffsetX;
    }

    public final int tileToPixelY(int gridX, int gridY) {
        // Lifts the tile by its height (the low six bits) times halfTileHeight; the grid is
        // indexed [gridY][gridX].
        return (((gridX + gridY) * halfTileHeight) + screenOffsetY) - ((tiles[gridY][gridX]) & 63) * halfTileHeight;
    }

    public final void updateAnimations() {
        // Updates sprites first, then every entity layer in index order; this runs through
        // Battle.tick.
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].update();
        }

        for (int i = 0; i < layers.length; i++) {
            if (layers[i] != null) {
                int max = layers[i].size();
                for (int j = 0; j < max; j++) {
                    Entity object = (Entity) layers[i].elementAt(j);
                    object.update();
                }
            }
        }
    }

    public final void draw(Graphics g, int x, int y, int l, int t, int r, int b) {
        // Cursors restart at 0 on every call, so each pass walks each layer from its lowest id.
        for (int i = 0; i < layerCursor.length; i++) {
            layerCursor[i] = 0;
        }

        if (sprites != null && !GameMain.flashOn) {
            for (int i = 0; i < sprites.length; i++) {
                for (int j = 0; j < layers.length; j++) {
                    // Trace with one layer holding 3, 7, 12 and sprite tileIds 5, 10: sprite 5
                    // draws entity 3 and stops at 7, then sprite 10 draws 7 and stops at 12. The
                    // leftover loop then draws 12.
                    if (layers[j] == null || layers[j].size() == 0) {
                        layerCursor[j] = -1;
                        continue;
                    }

                    if (layerCursor[j] == -1) {
                        continue;
                    }

                    for (int k = layerCursor[j]; k < layers[j].size(); k++) {
                        Entity object = (Entity) layers[j].elementAt(k);

                        if (object.getId() >= sprites[i].tileId) {
                            layerCursor[j] = k;
                            break;
                        }

                        object.draw(g, x, y);

                        if (k == layers[j].size() - 1) {
                            layerCursor[j] = -1;
                        }
                    }
                }

                // A sprite is drawn after all entities with lower ids, but only when it is alive
                // or listed in activeIds.
                if (sprites[i].isAlive() || activeIds.containsKey(new Short(sprites[i].tileId))) {
                    sprites[i].draw(g, x, y);
                }
            }

            // Entities with ids at or above the last sprite's tileId are drawn here.
            for (int i = 0; i < layerCursor.length; i++) {
                if (layerCursor[i] == -1 || layers[i] == null) {
                    continue;
                }

                for (int j = layerCursor[i]; j < layers[i].size(); j++) {
                    Entity object = (Entity) layers[i].elementAt(j);
                    object.draw(g, x, y);
                }
            }
        } else {
            // During a flash, or when no sprites are loaded, sprites are skipped. A flash first
            // fills the 320 by 240 screen, and every entity is drawn on top.
            if (GameMain.flashOn) {
                g.setColor(GameMain.flashColor);
                g.fillRect(0, 0, 320, 240);
            }

            for (int i = 0; i < layers.length; i++) {
                if (layers[i] == null) {
                    continue;
                }

                for (int j = layerCursor[i]; j < layers[i].size(); j++) {
                    Entity object = (Entity) layers[i].elementAt(j);
                    object.draw(g, x, y);
                }
            }
        }
    }
}
