package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TileItem extends Item {
    public Sprite tile = null;
    public int tileX;
    public int tileY;
    public int homeX;
    public int homeY;

    public TileItem(DialogManager owner, Sprite tile, int tileX, int tileY, int homeX, int homeY, byte commandType) {
        super(owner);
        this.tile = tile;
        this.tileX = tileX;
        this.tileY = tileY;
        this.homeX = homeX;
        this.homeY = homeY;
        this.commandType = commandType;
        if (tile != null) {
            this.width = (short)tile.frameWidth;
            this.height = (short)tile.frameHeight;
            tile.play(homeX, homeY);
        }

    }

    public final void handleInput(EventSink sink) {
        if (this.selected) {
            if (GameCanvas.isKeyTapped(65536)) {
                sink.handleAction(this.commandType, (int[])null);
            }

        }
    }

    public final void setSelected(boolean selected) {
        if (this.selectable && this.tile != null) {
            this.selected = selected;
            if (this.selected) {
                this.tile.play(this.tileX, this.tileY);
            } else {
                this.tile.play(this.homeX, this.homeY);
            }
        }
    }

    public final short[] paint(Graphics g, int x, int y) {
        if (this.tile != null) {
            Sprite sprite;
            (sprite = this.tile).setPosition(x, y);
            sprite.update();
            sprite.draw(g, 0);
        }

        return new short[]{this.width, this.height};
    }
}
