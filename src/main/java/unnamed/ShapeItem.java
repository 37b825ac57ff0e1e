/*
 * Shows a number through Hud with a colour, an optional plus sign and an alignment. It is sized
 * once from widestNumber, so the box stays fixed as number changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShapeItem extends Item {
    private boolean showPlus;
    public int number;
    private int numberColour;
    private int alignment;

    public ShapeItem(DialogManager owner, int number, int widestNumber, int numberColour, boolean showPlus, int alignment) {
        super(owner);
        this.number = number;
        this.numberColour = numberColour;
        this.alignment = alignment;
        this.showPlus = showPlus;
        int[] size = Hud.getNumberSize(widestNumber, numberColour, showPlus);
        this.width = (short)size[0];
        this.height = (short)size[1];
    }

    public final short[] paint(Graphics g, int x, int y) {
        Hud.drawNumber(g, this.number, x, y, this.numberColour, this.showPlus, this.alignment);
        // The returned size is the widestNumber size, not that of the current number.
        return new short[]{this.width, this.height};
    }
}
