/*
 * Base for the dialog widgets. It holds the fields that containers read when painting and routing
 * input: position, size, spacing, style, the selection flag, the command type and extra key
 * bindings. Subclasses draw themselves in paint at a given origin and return their size. They may
 * also override handleInput and setSelected.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Item {
    public byte style = 0;
    public int lineSpacing = 0;
    public boolean selected = false;
    public int color;
    public boolean selectable = true;
    public byte commandType = -1;
    public int index;
    public short posX;
    public short posY;
    // extra key bindings: keys[n] fires the command keyValues[n]
    public int[] keys = null;
    public byte[] keyValues = null;
    public short width;
    public short height;
    public short tileImage = 338;

    /**
     * The owner is not stored here; subclasses that need it keep their own reference.
     */
    public Item(DialogManager owner) {
    }

    /**
     * Appends one binding and grows both arrays together, so keys[n] stays paired with
     * keyValues[n]. A duplicate key is kept as a second binding, and ItemContainer.handleInput
     * fires every matching entry.
     */
    public final void addKeyValue(int key, byte value) {
        if (this.keys == null) {
            this.keys = new int[1];
            this.keyValues = new byte[1];
            this.keys[0] = key;
            this.keyValues[0] = value;
        } else {
            int[] newKeys = new int[this.keys.length + 1];
            byte[] newValues = new byte[this.keyValues.length + 1];
            System.arraycopy(this.keys, 0, newKeys, 0, this.keys.length);
            System.arraycopy(this.keyValues, 0, newValues, 0, this.keyValues.length);
            newKeys[this.keys.length] = key;
            newValues[this.keyValues.length] = value;
            this.keys = null;
            this.keyValues = null;
            this.keys = newKeys;
            this.keyValues = newValues;
        }
    }

    public void setSelected(boolean selected) {
        // A non-selectable item is left unselected whatever state is requested.
        if (this.selectable) {
            this.selected = selected;
        } else {
            this.selected = false;
        }
    }

    public void handleInput(EventSink sink) {
    }

    public abstract short[] paint(Graphics g, int x, int y);
}
