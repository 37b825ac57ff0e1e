/*
 * Holds a list of child items with one focused child. Input goes to that child, and key taps move
 * the focus to the previous or next selectable child. A window of pageSize items, starting at
 * topIndex, is kept around the focus. When bound keys from Item are tapped, their commands are
 * sent before the focused child handles the same frame. paint draws every child at its own offset,
 * or hands the visible window to a RowLayout when one is set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ItemContainer extends Item {
    private final DialogManager host;
    public int focusIndex;
    public int topIndex;
    public RowLayout layout;
    public int pageSize;
    // bit 1: keys 1/2 move the focus, bit 2: keys 4/8 move the focus
    public byte navMode;
    public Item[] items;
    public boolean wrap;

    /**
     * Keeps the layout's extent equal to pageSize, so the layout centres and reports the same
     * number of rows as this window. A layout assigned after this call keeps its own extent.
     */
    public final void setPageSize(int pageSize) {
        this.pageSize = pageSize;
        if (this.layout != null) {
            this.layout.extent = (short)pageSize;
        }

    }

    public ItemContainer(DialogManager owner, int width, int height) {
        super(owner);
        this.host = owner;
        this.focusIndex = 0;
        this.topIndex = 0;
        this.pageSize = 0;
        this.navMode = 1;
        this.items = new Item[0];
        this.width = (short)width;
        this.height = (short)height;
    }

    public void handleInput(EventSink sink) {
        if (this.selected) {
            if (this.keys != null) {
                for(int index = 0; index < this.keys.length; ++index) {
                    if (GameCanvas.isKeyTapped(this.keys[index])) {
                        // Bound keys send their command with no arguments. They do not stop the
                        // focused child or the navigation below from also handling the same tap.
                        sink.handleAction(this.keyValues[index], (int[])null);
                    }
                }
            }

            if (this.items.length != 0) {
                // The focused child handles input before the focus can move in this frame.
                this.items[this.focusIndex].handleInput(sink);
                if ((this.navMode & 1) != 0 && GameCanvas.isKeyTapped(1) || (this.navMode & 2) != 0 && GameCanvas.isKeyTapped(4)) {
                    if (this.items == null || this.items.length == 0) {
                        return;
                    }

                    this.items[this.focusIndex].setSelected(false);
                    // Example with pageSize 3 and topIndex 2: moving from index 2 to 1 sets
                    // topIndex to 1. If the search instead returns the last index, 9, the first
                    // test fails and topIndex becomes 9 - 3 + 1 = 7.
                    this.focusIndex = DialogManager.selectableBefore(this.host, this.items, this.focusIndex, this.wrap);
                    this.items[this.focusIndex].setSelected(true);
                    if (this.focusIndex < this.topIndex) {
                        this.topIndex = this.focusIndex;
                        return;
                    }

                    // Scrolls so the focus becomes the bottom row of the window.
                    if (this.focusIndex - this.topIndex >= this.pageSize) {
                        this.topIndex = this.focusIndex - this.pageSize + 1;
                        return;
                    }
                } else if ((this.navMode & 1) != 0 && GameCanvas.isKeyTapped(2) || (this.navMode & 2) != 0 && GameCanvas.isKeyTapped(8)) {
                    if (this.items == null || this.items.length == 0) {
                        return;
                    }

                    this.items[this.focusIndex].setSelected(false);
                    this.focusIndex = DialogManager.selectableAfter(this.host, this.items, this.focusIndex, this.wrap);
                    this.items[this.focusIndex].setSelected(true);
                    // Moving forward, the bottom of the window is checked first. A jump back to an
                    // earlier index is caught by the second test.
                    if (this.focusIndex - this.topIndex >= this.pageSize) {
                        this.topIndex = this.focusIndex - this.pageSize + 1;
                        return;
                    }

                    if (this.focusIndex < this.topIndex) {
                        this.topIndex = this.focusIndex;
                        return;
                    }
                }

            }
        }
    }

    public short[] paint(Graphics g, int x, int y) {
        // Background: style 1 draws a bevel in color, style 2 tiles the image tileImage, and any
        // other style draws nothing.
        switch(this.style) {
            case 0:
            default:
                break;
            case 1:
                Hud.drawBevel(g, x, y, this.width, this.height, this.color, true);
                break;
            case 2:
                Hud.drawTiled(g, this.tileImage, x, y, this.width, this.height);
        }

        if (this.items != null) {
            if (this.layout == null) {
                for(int index = 0; index < this.items.length; ++index) {
                    this.items[index].paint(g, x + this.items[index].posX, y + this.items[index].posY);
                }

                return null;
            }

            // The layout receives rows topIndex up to topIndex + pageSize, drawn starting 2 pixels
            // below the top.
            this.layout.paintRows(g, this.items, x, y + 2, this.focusIndex, this.topIndex, this.topIndex + this.pageSize, this.width, this.height);
        }

        return null;
    }

    public void addItem(Item item) {
        // The index is the child's position in items. GroupItem and SelectableItem send this value
        // with their commands.
        item.index = this.items.length;
        Item[] grown = new Item[this.items.length + 1];
        System.arraycopy(this.items, 0, grown, 0, this.items.length);
        grown[this.items.length] = item;
        this.items = grown;
        // Each add moves the focus to the first selectable child and selects it.
        this.focusIndex = DialogManager.firstSelectable(this.host, this.items);
        this.items[this.focusIndex].setSelected(true);
    }
}
