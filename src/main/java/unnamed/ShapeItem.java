package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ShapeItem extends Item {
    private boolean filled;
    public int shapeType;
    private int shapeValue;
    private int shapeExtra;

    public ShapeItem(DialogManager owner, int shapeType, int measuredValue, int shapeValue, boolean filled, int shapeExtra) {
        super(owner);
        this.shapeType = shapeType;
        this.shapeValue = shapeValue;
        this.shapeExtra = shapeExtra;
        this.filled = filled;
        int[] size = Hud.getNumberSize(measuredValue, shapeValue, filled);
        this.width = (short)size[0];
        this.height = (short)size[1];
    }

    public final short[] paint(Graphics g, int x, int y) {
        Hud.drawNumber(g, this.shapeType, x, y, this.shapeValue, this.filled, this.shapeExtra);
        return new short[]{this.width, this.height};
    }
}
