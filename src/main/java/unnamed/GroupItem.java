/*
 * Groups child items into one block that is selected and confirmed as a whole. Children are
 * painted at their own posX/posY offsets inside the group. Selecting the group passes the same
 * state to every child. A tap of key code 65536 while selected sends the group's commandType with
 * its index. The group's size grows to cover each child added and never shrinks. While selected, a
 * four-corner cursor pulsing by one pixel is drawn around it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GroupItem extends Item {
    public Item[] children = new Item[0];
    public boolean filled = false;
    public int fillColor = 0;

    public boolean blinkDir = true;
    public byte blinkOffset = 0;

    public GroupItem(DialogManager owner) {
        // Starts as a 10 by 10 box, which addChild enlarges as children arrive.
        this(owner, 10, 10);
    }

    public GroupItem(DialogManager owner, int width, int height) {
        super(owner);
        this.width = (short)width;
        this.height = (short)height;
    }

    /**
     * A child's posX and posY must be set before it is added, since the group grows to that
     * child's far edge. Example: a 10x10 group given a child at posX 20 with width 30 becomes 50
     * wide.
     */
    public final void addChild(Item child) {
        Item[] grown = new Item[this.children.length + 1];
        System.arraycopy(this.children, 0, grown, 0, this.children.length);
        grown[this.children.length] = child;
        this.children = grown;
        this.width = child.posX + child.width > this.width ? (short)(child.posX + child.width) : this.width;
        this.height = child.posY + child.height > this.height ? (short)(child.posY + child.height) : this.height;
    }

    public final void handleInput(EventSink sink) {
        if (this.selected) {
            if (GameCanvas.isKeyTapped(65536)) {
                // Sends this group's own index, so the receiver can tell which group was
                // confirmed.
                sink.handleAction(this.commandType, new int[]{this.index});
            }

        }
    }

    public final void setSelected(boolean selected) {
        // Children receive the requested state directly, even when this group is not selectable
        // and so stays unselected.
        super.setSelected(selected);

        for(int index = 0; index < this.children.length; ++index) {
            this.children[index].setSelected(selected);
        }

    }

    // draws the four corner brackets, pulsing one pixel in and out
    private void drawCursor(Graphics g, int centerX, int centerY, int width, int height) {
        // blinkOffset moves one step per call between -1 and 1. Starting from 0 it runs 1, 0, -1,
        // 0, 1, so the brackets shift one pixel out and in on successive paints.
        if (this.blinkOffset >= 1) {
            this.blinkDir = false;
        } else if (this.blinkOffset <= -1) {
            this.blinkDir = true;
        }

        if (this.blinkDir) {
            ++this.blinkOffset;
        } else {
            --this.blinkOffset;
        }

        // Asset 49 is drawn once per corner, with a different flip value for each. The -12 offsets
        // keep the right and bottom pieces inside the box edge.
        Asset.drawAsset(g, 49, centerX - width / 2 - this.blinkOffset, centerY - height / 2 - this.blinkOffset, 0, -1, 0, 0);
        Asset.drawAsset(g, 49, centerX + width / 2 - 12 + this.blinkOffset, centerY - height / 2 - this.blinkOffset, 0, -1, 0, 2);
        Asset.drawAsset(g, 49, centerX - width / 2 - this.blinkOffset, centerY + height / 2 - 12 + this.blinkOffset, 0, -1, 0, 1);
        Asset.drawAsset(g, 49, centerX + width / 2 - 12 + this.blinkOffset, centerY + height / 2 - 12 + this.blinkOffset, 0, -1, 0, 3);
    }

    public final short[] paint(Graphics g, int x, int y) {
        if (this.filled) {
            g.setColor(this.fillColor);
            g.fillRect(x, y, this.width, this.height);
        }

        for(int index = 0; index < this.children.length; ++index) {
            // Children are painted before the cursor, so the cursor lies on top of them.
            this.children[index].paint(g, x + this.children[index].posX, y + this.children[index].posY);
        }

        if (this.selected) {
            this.drawCursor(g, x + this.width / 2, y + this.height / 2, this.width, this.height);
        }

        return new short[]{this.width, this.height};
    }
}
