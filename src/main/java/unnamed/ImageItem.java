package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ImageItem extends Item {
    public short spriteId = -1;
    public short frameId = -1;
    public short frameX = 0;
    public short frameY = 0;

    public ImageItem(DialogManager owner, short spriteId, short frameX, short frameId, short frameY) {
        super(owner);
        this.spriteId = spriteId;
        this.selectable = false;
        this.frameX = frameX;
        this.frameId = frameId;
        this.frameY = frameY;
        this.width = (short)Asset.getSpriteWidth(spriteId, frameId);
        this.height = (short)Asset.getSpriteHeight(spriteId, frameId);
    }

    public final short[] paint(Graphics g, int x, int y) {
        Asset.drawAsset(g, this.spriteId, x, y, this.frameId, this.frameX, 0, this.frameY);
        short[] size;
        (size = new short[2])[0] = this.width;
        size[1] = this.height;
        return size;
    }
}
