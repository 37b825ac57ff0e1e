/*
 * Wraps an animated Sprite as a selectable item. It plays one sequence while selected and another
 * while idle. A tap of key code 65536 while selected sends commandType with no arguments. With a
 * null sprite it has zero size, draws nothing and ignores selection changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TileItem extends Item {
    public Sprite tile = null;
    public int selectedSequence;
    public int selectedLoops;
    public int idleSequence;
    public int idleLoops;

    public TileItem(DialogManager owner, Sprite tile, int selectedSequence, int selectedLoops, int idleSequence, int idleLoops, byte commandType) {
        super(owner);
        this.tile = tile;
        this.selectedSequence = selectedSequence;
        this.selectedLoops = selectedLoops;
        this.idleSequence = idleSequence;
        this.idleLoops = idleLoops;
        this.commandType = commandType;
        if (tile != null) {
            this.width = (short)tile.frameWidth;
            this.height = (short)tile.frameHeight;
            // Starts the idle sequence at once, so the tile animates before any selection.
            tile.play(idleSequence, idleLoops);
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
        // Unlike Item.setSelected, a non-selectable tile keeps its current selected value instead
        // of being cleared.
        if (this.selectable && this.tile != null) {
            this.selected = selected;
            if (this.selected) {
                this.tile.play(this.selectedSequence, this.selectedLoops);
            } else {
                this.tile.play(this.idleSequence, this.idleLoops);
            }
        }
    }

    public final short[] paint(Graphics g, int x, int y) {
        if (this.tile != null) {
            Sprite sprite;
            (sprite = this.tile).setPosition(x, y);
            // Updated then drawn on each paint, so the sequence advances only while the item is
            // painted.
            sprite.update();
            sprite.draw(g, 0);
        }

        return new short[]{this.width, this.height};
    }
}
