/*
 * Loads and draws multi-part sprite animations read from a binary stream. Each action holds a list
 * of SpriteFrame objects, an anchor offset and a cached bounding size. Each SpriteFrame packs
 * several sprite placements into three short arrays. draw selects the action and frame, subtracts
 * the action's offset and calls drawSprites, which mirrors each placement through transform and
 * draws the Frame that Asset.getSprite resolves. Sizes are computed from those Frame rectangles,
 * so the referenced sprites must be obtainable whenever a size is needed, including during read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Animation extends Asset {
    /**
     * The outer index is the action; each element is a Vector of SpriteFrame objects, one per
     * frame of that action.
     */
    public Vector frames = new Vector();
    
    public short[] offsetX;
    
    public short[] offsetY;
    
    /**
     * Bounding size per action; 0 means not yet known, so getWidth and getHeight compute the size
     * instead of returning it.
     */
    public short[] cachedWidth;
    
    public short[] cachedHeight;
    
    public short duration;
    
    /**
     * Format: a short, an action count byte, then for each action a frame count byte, the x and y
     * offset shorts and that many SpriteFrame records. Counts are signed bytes, so at most 127
     * fit.
     */
    public final void read(DataInputStream in) throws IOException {
        this.frames.removeAllElements();
        this.duration = in.readShort();
        byte frameCount = in.readByte();
        this.offsetX = new short[frameCount];
        this.offsetY = new short[frameCount];
        this.cachedWidth = new short[frameCount];
        this.cachedHeight = new short[frameCount];
        for (int i = 0; i < frameCount; i++) {
            Vector frame = new Vector();
            byte spriteCount = in.readByte();
            this.offsetX[i] = in.readShort();
            this.offsetY[i] = in.readShort();
            for (int j = 0; j < spriteCount; j++) {
                SpriteFrame sprite;
                (sprite = new SpriteFrame()).read(in);
                frame.addElement(sprite);
            } 
            this.frames.addElement(frame);
            // The cache slots are still 0 here, so the size is computed from the sprites just read
            // and then stored for later calls.
            this.cachedWidth[i] = (short)getWidth(i);
            this.cachedHeight[i] = (short)getHeight(i);
        } 
    }
    
    /**
     * Removes from ResourceCache.cache the Integer key of every sprite id that any placement in
     * any frame uses.
     */
    public final void clearCache() {
        int size = this.frames.size();
        for (int i = 0; i < size; i++) {
            Vector frame = (Vector)this.frames.elementAt(i);
            for (int j = 0; j < frame.size(); j++) {
                SpriteFrame sprite = (SpriteFrame)frame.elementAt(j);
                for (int k = 0; k < sprite.spriteIds.length; k++) {
                    if (ResourceCache.cache.containsKey(new Integer(sprite.spriteIds[k])))
                        ResourceCache.cache.remove(new Integer(sprite.spriteIds[k])); 
                } 
            } 
        } 
    }
    
    /**
     * action must be non-negative, because only its upper bound is checked. An out-of-range action
     * or frame draws nothing, and a negative frame is clamped to 0. The action's own width and
     * height are the area used for mirroring.
     */
    public final void draw(Graphics g, int x, int y, int paletteIndex, int action, int frameIndex, int flip) {
        int i = action;
        int j = frameIndex;
        if (i >= this.frames.size())
            return; 
        Vector frame = (Vector)this.frames.elementAt(i);
        if (j >= frame.size())
            return; 
        if (j < 0)
            j = 0; 
        ((SpriteFrame)frame.elementAt(j)).drawSprites(g, x - getOffsetX(i), y - 
                getOffsetY(i), getWidth(i), getHeight(i), paletteIndex, flip);
    }
    
    public final short getOffsetX(int index) {
        return this.offsetX[index];
    }
    
    public final short getOffsetY(int index) {
        return this.offsetY[index];
    }
    
    /**
     * Returns -1 for an action out of range, otherwise its frame count, which may be 0.
     */
    public final int getFrameCount(int state) {
        if (state < 0 || state >= this.frames.size())
            return -1; 
        Vector frame = (Vector)this.frames.elementAt(state);
        return frame.size();
    }
    
    /**
     * Returns the largest getTotalWidth among the action's frames, never below 20, or the cached
     * value once it is positive. Example: totals of 15 and 32 give 32, and a single total of 12
     * gives 20.
     */
    public final int getWidth(int index) {
        if (this.cachedWidth[index] > 0)
            return this.cachedWidth[index]; 
        int maxWidth = 20;
        Vector frames = (Vector)this.frames.elementAt(index);
        for (int i = 0; i < frames.size(); i++) {
            SpriteFrame f = (SpriteFrame)frames.elementAt(i);
            if (maxWidth < f.getTotalWidth())
                maxWidth = f.getTotalWidth(); 
        } 
        return maxWidth;
    }
    
    public final int getHeight(int index) {
        if (this.cachedHeight[index] > 0)
            return this.cachedHeight[index]; 
        int maxHeight = 20;
        Vector frames = (Vector)this.frames.elementAt(index);
        for (int i = 0; i < frames.size(); i++) {
            SpriteFrame f = (SpriteFrame)frames.elementAt(i);
            if (maxHeight < f.getTotalHeight())
                maxHeight = f.getTotalHeight(); 
        } 
        return maxHeight;
    }
    
    /**
     * The getters decode the packed arrays: x and y come from the low 9 bits, and the other parts
     * come from shifting.
     */
    public final class SpriteFrame {
        public short[] spriteIds;
        
        public short[] attrs;
        
        public short[] xs;
        
        public short[] ys;
        
        /**
         * Format: a short, a placement count byte, then for each placement an id short, a frame
         * index byte, x and y shorts and a flip byte. The palette is taken from paletteIndices at
         * the id's row in indexTable, or is 63 when the id is absent.
         */
        public final void read(DataInputStream in) throws IOException {
            short duration = in.readShort();
            byte spriteCount = in.readByte();
            this.spriteIds = new short[spriteCount];
            this.attrs = new short[spriteCount];
            this.xs = new short[spriteCount];
            this.ys = new short[spriteCount];
            this.spriteIds = new short[spriteCount];
            byte[] flipModes = new byte[spriteCount];
            short[] xShorts = new short[spriteCount];
            short[] yShorts = new short[spriteCount];
            byte[] palettes = new byte[spriteCount];
            byte[] frameIndices = new byte[spriteCount];
            for (int i = 0; i < spriteCount; i++) {
                this.spriteIds[i] = in.readShort();
                int index;
                if ((index = Asset.indexOf(this.spriteIds[i])) != -1) {
                    palettes[i] = Asset.paletteIndices[index];
                } else {
                    palettes[i] = 63;
                } 
                Asset.get(this.spriteIds[i]);
                frameIndices[i] = in.readByte();
                xShorts[i] = in.readShort();
                yShorts[i] = in.readShort();
                flipModes[i] = in.readByte();
                // flip mode goes above bit 13, palette and frame index above bit 9 of the coordinates
                this.attrs[i] = (short)((flipModes[i] << 13) + this.spriteIds[i]);
                this.xs[i] = (short)((palettes[i] << 9) + xShorts[i]);
                this.ys[i] = (short)((frameIndices[i] << 9) + yShorts[i]);
            } 
        }
        
        /**
         * Right edge: the largest x plus frame-rectangle width (index 2) over all placements,
         * never below 20. getTotalHeight does the same with y and index 3.
         */
        public final int getTotalWidth() {
            int maxWidth = 20;
            for (int i = 0; i < this.spriteIds.length; i++) {
                Frame f = Asset.getSprite(this.spriteIds[i]);
                int x = getX(i);
                if (maxWidth < x + f.getFrame(getFrameIndex(i))[2])
                    maxWidth = x + f.getFrame(getFrameIndex(i))[2]; 
            } 
            return maxWidth;
        }
        
        public final int getTotalHeight() {
            int maxHeight = 20;
            for (int i = 0; i < this.spriteIds.length; i++) {
                Frame f = Asset.getSprite(this.spriteIds[i]);
                int y = getY(i);
                if (maxHeight < y + f.getFrame(getFrameIndex(i))[3])
                    maxHeight = y + f.getFrame(getFrameIndex(i))[3]; 
            } 
            return maxHeight;
        }
        
        /**
         * Returns at the first sprite that is not available, so the placements after it are not
         * drawn. The caller's paletteIndex replaces the placement's palette only for mode-13
         * sprites, and only when it is not -1 and not above paletteCount.
         */
        public final void drawSprites(Graphics g, int offsetX, int offsetY, int areaWidth, int areaHeight, int paletteIndex, int flip) {
            for (int i = 0; i < this.spriteIds.length; i++) {
                Frame sprite;
                if ((sprite = Asset.getSprite(this.spriteIds[i])) == null)
                    return; 
                int palette = getPalette(i);
                if (sprite.mode == 13 && paletteIndex != -1 && paletteIndex <= sprite.paletteCount)
                    palette = paletteIndex; 
                int[] frame = sprite.getFrame(getFrameIndex(i));
                int x = transform(frame, getX(i), getY(i), areaWidth, areaHeight, getFlags(i), flip)[0];
                int y = transform(frame, getX(i), getY(i), areaWidth, areaHeight, getFlags(i), flip)[1];
                int f = transform(frame, getX(i), getY(i), areaWidth, areaHeight, getFlags(i), flip)[2];
                sprite.draw(g, offsetX + x, offsetY + y, palette, getFrameIndex(i), 0, f);
            } 
        }
        
        /**
         * Returns {x, y, flags}. flip 2 mirrors x, 1 mirrors y and 3 mirrors both; for flags 0..3
         * the new flags equal flags XOR flip, and any other flip changes nothing. Example: flip 2,
         * area width 40, x 5 and sprite width 10 give x 25.
         */
        public final int[] transform(int[] rect, int x, int y, int areaWidth, int areaHeight, int flags, int flip) {
            int[] result = new int[3];
            int spriteWidth = rect[2];
            int spriteHeight = rect[3];
            if (flip == 2) {
                if (flags == 0) {
                    flags = 2;
                } else if (flags == 2) {
                    flags = 0;
                } else if (flags == 1) {
                    flags = 3;
                } else if (flags == 3) {
                    flags = 1;
                } 
                x = areaWidth - x - spriteWidth;
            } else if (flip == 1) {
                if (flags == 0) {
                    flags = 1;
                } else if (flags == 1) {
                    flags = 0;
                } else if (flags == 2) {
                    flags = 3;
                } else if (flags == 3) {
                    flags = 2;
                } 
                y = areaHeight - y - spriteHeight;
            } else if (flip == 3) {
                if (flags == 0) {
                    flags = 3;
                } else if (flags == 1) {
                    flags = 2;
                } else if (flags == 2) {
                    flags = 1;
                } else if (flags == 3) {
                    flags = 0;
                } 
                x = areaWidth - x - spriteWidth;
                y = areaHeight - y - spriteHeight;
            } 
            result[0] = x;
            result[1] = y;
            result[2] = flags;
            return result;
        }
        
        /**
         * Example: (2 << 13) + 100 = 16484, and 16484 >> 13 gives 2.
         */
        public final int getFlags(int index) {
            return this.attrs[index] >> 13;
        }
        
        public final int getX(int index) {
            return (short)(this.xs[index] & 0x1FF);
        }
        
        public final int getY(int index) {
            return this.ys[index] & 0x1FF;
        }
        
        /**
         * 63 marks no palette and maps to -1.
         */
        public final int getPalette(int index) {
            short value;
            if ((value = (short)(this.xs[index] >>> 9)) == 63)
                return -1; 
            return value;
        }
        
        public final int getFrameIndex(int index) {
            return this.ys[index] >> 9;
        }
    }
}
