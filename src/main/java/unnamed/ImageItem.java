/*
 * Draws one frame of a sprite asset, with a palette and a flip, as a non-selectable item whose
 * size is read from that frame when it is constructed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ImageItem extends Item {
    public short spriteId = -1;
    public short frameId = -1;
    public short paletteIndex = 0;
    public short flip = 0;

    public ImageItem(DialogManager owner, short spriteId, short paletteIndex, short frameId, short flip) {
        super(owner);
        this.spriteId = spriteId;
        this.selectable = false;
        this.paletteIndex = paletteIndex;
        this.frameId = frameId;
        this.flip = flip;
        // Size is read only here. Changing spriteId or frameId later does not resize the item.
        this.width = (short)Asset.getSpriteWidth(spriteId, frameId);
        this.height = (short)Asset.getSpriteHeight(spriteId, frameId);
    }

    public final short[] paint(Graphics g, int x, int y) {
        Asset.drawAsset(g, this.spriteId, x, y, this.frameId, this.paletteIndex, 0, this.flip);
        return new short[]{this.width, this.height};
    }
}
