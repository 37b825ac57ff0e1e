/*
 * Static registry and decoder for drawable assets. readAsset reads a leading type byte and builds
 * a Frame, Animation or SceneLayer; scene items are fetched through get. get and the typed getters
 * go through ResourceCache.loadResource and cast the result. indexTable and paletteIndices are
 * parallel arrays linked by the row that indexOf returns, so both must be set before reading any
 * asset that looks ids up. The size, offset, frame and visibility helpers all take an asset id.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Asset {
    public static Hashtable cache = new Hashtable();
    
    /**
     * Column 0 of each row is an asset id; the row number also indexes paletteIndices.
     */
    public static short[][] indexTable;
    
    public static byte[] paletteIndices; 
    
    public short id;
    public static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
    public static final byte[] pngEnd = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
    /**
     * Passed to Graphics.drawRegion as the transform. There, 0..3 are the Sprite constants for
     * none, mirror with 180-degree rotation (a vertical flip), mirror, and 180-degree rotation.
     */
    public static final int[] flipModes = { 0, 1, 2, 3 };
    
    public static int loadCount;
    
    /**
     * Starts one slot longer than loadCount, and each type-13 read grows both by one.
     */
    public static short[] loadedIds = new short[1];
    
    public static int pendingId;
    
    // one generator for all random start frames: new ones made in the same millisecond repeat each other
    public static final Random random = new Random();
    
    public abstract void draw(Graphics g, int x, int y, int paletteIndex, int spriteIndex, int frameIndex, int flip);

    /**
     * Linear search by id; returns -1 when the id is absent or the table is empty.
     */
    public static final int indexOf(int id) {
        for (int i = 0; i < indexTable.length; i++) {
            if (id == indexTable[i][0])
                return i; 
        } 
        return -1;
    }
    
    public static final Asset get(int id) {
        return ResourceCache.loadResource(id, true);
    }

    /**
     * Types: 1 is an image Frame, 13 a palette Frame, 3 an Animation and 4 a scene. Any other type
     * closes the stream and returns null.
     */
    public static final Asset readAsset(DataInputStream in) throws IOException {
        byte type;
        switch (type = in.readByte()) {
            case 1:
                Frame sprite = new Frame(1);
                sprite.loadImage(in);
                return sprite;
            case 13:
                short[] newLoadedIds = new short[loadedIds.length + 1];
                System.arraycopy(loadedIds, 0, newLoadedIds, 0, loadedIds.length);
                loadedIds = null;
                loadedIds = newLoadedIds;
                sprite = new Frame(13);
                sprite.loadPalettes(in);
                // Records whatever pendingId holds at this moment for the palette asset just read.
                loadedIds[loadCount] = (short)pendingId;
                loadCount++;
                return sprite;
            case 3:
                Animation animation = new Animation();
                animation.read(in);
                return animation;
            case 4:
                // Scene format: width, height, a layer count, then for each layer a type byte: 1
                // tile layer, 2 sprite batch, 3 tile grid, 7 item list. A later layer of the same
                // type replaces the typed field, but each one is still added to children.
                SceneLayer scene = new SceneLayer();
                scene.width = in.readShort();
                scene.height = in.readShort();
                byte layerCount = in.readByte();
                for (int i = 0; i < layerCount; i++) {
                    type = in.readByte();
                    if (type == 1) {
                        TileLayer layer = new TileLayer();
                        layer.readFrom(in);
                        scene.layer = layer;
                        scene.children.addElement(layer);
                        continue;
                    } 
                    if (type == 2) {
                        SpriteBatch batch = new SpriteBatch();
                        batch.load(in);
                        scene.overlay = batch;
                        scene.children.addElement(batch);
                        continue;
                    } 
                    if (type == 3) {
                        TileGrid grid = new TileGrid();
                        grid.read(in);
                        scene.group = grid;
                        scene.children.addElement(grid);
                        continue;
                    } 
                    if (type == 7) {
                        // Item list: two shorts, a count, then for each item an id, an action
                        // byte, x, y and a flip byte.
                        short w = in.readShort();
                        short h = in.readShort();
                        int count = in.readShort();
                        scene.items = new Object[count];
                        scene.itemActions = new byte[count];
                        scene.itemX = new short[count];
                        scene.itemY = new short[count];
                        scene.itemFlips = new byte[count];
                        scene.itemPalettes = new byte[count];
                        scene.itemFrames = new byte[count];
                        for (int j = 0; j < scene.items.length; j++) {
                            int index;
                            short assetId = in.readShort();
                            if ((index = indexOf(assetId)) != -1) {
                                scene.itemPalettes[j] = paletteIndices[index];
                            } else {
                                // -1 marks an id that is missing from indexTable.
                                scene.itemPalettes[j] = -1;
                            } 
                            scene.items[j] = get(assetId);
                            scene.itemActions[j] = in.readByte();
                            scene.itemX[j] = in.readShort();
                            scene.itemY[j] = in.readShort();
                            scene.itemFlips[j] = in.readByte();
                            if (scene.items[j] instanceof Animation) {
                                // start each animated item at a random frame
                                int frameCount = ((Animation)scene.items[j]).getFrameCount(scene.itemActions[j]);
                                // The >>> 1 clears the sign bit, so the remainder is non-negative.
                                // Example: nextInt -5 gives 2147483645, and % 4 gives 1. A frame
                                // count of 0 makes % throw, while -1 from an out-of-range action
                                // gives 0.
                                scene.itemFrames[j] = (byte)((random.nextInt() >>> 1) % frameCount);
                            } 
                        } 
                    } 
                } 
                return scene;
        } 
        in.close();
        return null;
    }
    
    /**
     * Returns null when get returns null; the cast throws ClassCastException if the id is not a
     * Frame.
     */
    public static final Frame getSprite(int id) {
        Asset res;
        if ((res = get(id)) != null)
            return (Frame)res;
        return null;
    }
    
    public static final Animation getAnimation(int id) {
        Asset res;
        if ((res = get(id)) != null)
            return (Animation)res; 
        return null;
    }
    
    public static final SceneLayer getScene(short id) {
        Asset res;
        if ((res = get(id)) != null)
            return (SceneLayer)res; 
        return null;
    }
    
    public static final void drawImageRegion(Graphics g, Image img, int x, int y, int w, int h, int flip, int x2, int y2, int anchor) {
        g.drawRegion(img, x, y, w, h, flipModes[flip], x2, y2, anchor);
    }
    
    /**
     * Advances once at least 80 ms have passed since since, wrapping to 0 after the last frame; -1
     * means keep the current frame. Example: 4 frames, index 3 and 100 ms elapsed give 0.
     */
    public static final int nextFrame(int id, int state, int frameIndex, long since, long now) {
        Animation res = getAnimation(id);
        int frameCount = res.getFrameCount(state);
        if (now - since >= 80L) {
            if (++frameIndex >= frameCount)
                return 0; 
            return frameIndex;
        } 
        return -1;
    }
    
    public static final int getSpriteOffsetX(int id, int state) {
        Asset res;
        if ((res = get(id)) instanceof Animation)
            return ((Animation)res).getOffsetX(state); 
        return 0;
    }
    
    public static final int getSpriteOffsetY(int id, int state) {
        Asset res;
        if ((res = get(id)) instanceof Animation)
            return ((Animation)res).getOffsetY(state); 
        return 0;
    }
    
    /**
     * For a Frame, index -1 gives the whole width and any other index the width of that frame
     * rectangle. For an Animation, index is the action. Anything else gives 0.
     */
    public static final int getSpriteWidth(int id, int index) {
        Asset res;
        if ((res = get(id)) instanceof Frame) {
            if (index == -1)
                return ((Frame)res).width; 
            return ((Frame)res).getFrame(index)[2];
        } 
        if (res instanceof Animation)
            return ((Animation)res).getWidth(index); 
        return 0;
    }
    
    public static final int getSpriteHeight(int id, int index) {
        Asset res;
        if ((res = get(id)) instanceof Frame) {
            if (index == -1)
                return ((Frame)res).height; 
            return ((Frame)res).getFrame(index)[3];
        } 
        if (res instanceof Animation)
            return ((Animation)res).getHeight(index); 
        return 0;
    }
    
    // checks overlap with a 320x240 viewport
    public static final boolean isVisible(int viewportX, int viewportY, int x, int y, int w, int h) {
        // Edges are inclusive, so touching counts: with the viewport at 0, x -10 and w 10 give x +
        // w = 0, which is visible.
        if (x + w >= viewportX && y + h >= viewportY && x <= viewportX + 320 && y <= viewportY + 240)
            return true; 
        return false;
    }
    
    /**
     * action and paletteIndex are passed to draw in the order its parameters expect. A missing
     * asset leaves res null, and the call throws.
     */
    public static final void drawAsset(Graphics g, int id, int x, int y, int action, int paletteIndex, int frameIndex, int flip) {
        Asset res = get(id);
        res.draw(g, x, y, paletteIndex, action, frameIndex, flip);
    }
}
