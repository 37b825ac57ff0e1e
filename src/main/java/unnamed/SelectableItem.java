/*
 * A pop-up box that grows from the point targetX, targetY to its full size at posX, posY, and
 * shrinks back toward that point when closed. updateAnim must run each frame to advance animState
 * from 0 (opening) to 2 (open). startAnim switches it to 1 (closing), after which updateAnim
 * reports completion to the owner. Input is accepted only in state 2. There, a tap of key code
 * 262144 sends commandKey with the box's index. The content is an optional header child plus the
 * inherited item list.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SelectableItem extends ItemContainer {
    public long animStart;
    public short curWidth;
    public short curY;
    // 0: opening, 1: closing, 2: fully open
    public byte animState;
    public short curHeight;
    public short targetX;
    public short targetY;
    public short curX;
    private final DialogManager owner;
    public boolean showNoIcon;
    private Item child;
    public byte commandKey;

    public SelectableItem(DialogManager owner, int width, int height, Item child) {
        super(owner, width, height);
        this.owner = owner;
        this.animState = 0;
        this.child = null;
        this.commandKey = 26;
        // Selected from the start. The header child is made non-selectable and unselected, so only
        // the box and its list react to selection.
        this.setSelected(true);
        if (child != null) {
            this.child = child;
            this.child.selectable = false;
            this.child.setSelected(false);
        }

        // style 2 gives a tiled background. showNoIcon makes each open paint call Hud.drawNoIcon
        // at a fixed point.
        this.style = 2;
        this.showNoIcon = true;
    }

    public SelectableItem(DialogManager owner, int width, int height, Item child, byte commandKey) {
        this(owner, width, height, child);
        this.commandKey = commandKey;
    }

    /**
     * Restarts opening from zero size at the target point. Set targetX and targetY before calling,
     * since curX and curY copy them here.
     */
    public final void resetAnim() {
        this.animState = 0;
        this.curWidth = 0;
        this.curHeight = 0;
        this.animStart = System.currentTimeMillis();
        this.curX = this.targetX;
        this.curY = this.targetY;
    }

    /**
     * Begins closing from full size at posX, posY, with a fresh start time.
     */
    public final void startAnim() {
        this.animStart = System.currentTimeMillis();
        this.curWidth = this.width;
        this.curHeight = this.height;
        this.animState = 1;
        this.curX = this.posX;
        this.curY = this.posY;
    }

    // the open and close animations run over 200 ms
    public final void updateAnim() {
        if (this.animState == 0) {
            // Size grows linearly over 200 ms. Example: width 100 after 50 ms gives 100 * 50 *
            // 1000 / 200 / 1000 = 25, and the clamp holds it at 100 after 200 ms.
            this.curWidth = (short)(int)(this.width * (System.currentTimeMillis() - this.animStart) * 1000L / 200L / 1000L);
            this.curHeight = (short)(int)(this.height * (System.currentTimeMillis() - this.animStart) * 1000L / 200L / 1000L);
            this.curWidth = this.curWidth > this.width ? this.width : this.curWidth;
            this.curHeight = this.curHeight > this.height ? this.height : this.curHeight;
            // Position moves from the target point toward posX by the same fraction of the
            // distance, and the clamp stops it exactly at posX.
            long offset = Math.abs((this.targetX - this.posX) * (System.currentTimeMillis() - this.animStart) * 1000L / 200L / 1000L);
            offset = offset > Math.abs(this.targetX - this.posX) ? Math.abs(this.targetX - this.posX) : offset;
            this.curX = this.targetX - this.posX > 0 ? (short)(int)(this.targetX - offset) : (short)(int)(this.targetX + offset);
            offset = Math.abs((this.targetY - this.posY) * (System.currentTimeMillis() - this.animStart) * 1000L / 200L / 1000L);
            offset = offset > Math.abs(this.targetY - this.posY) ? Math.abs(this.targetY - this.posY) : offset;
            this.curY = this.targetY - this.posY > 0 ? (short)(int)(this.targetY - offset) : (short)(int)(this.targetY + offset);
            // The box opens once both sizes are full. Pressed keys are cleared before state 2
            // accepts input.
            if (this.curWidth == this.width && this.curHeight == this.height) {
                GameCanvas.clearPressedKeys();
                this.animState = 2;
            }
        } else if (this.animState == 1) {
            // Shrinks at the same 200 ms rate, clamped at 0.
            this.curWidth = (short)(int)(this.width - this.width * (System.currentTimeMillis() - this.animStart) * 1000L / 200L / 1000L);
            this.curHeight = (short)(int)(this.height - this.height * (System.currentTimeMillis() - this.animStart) * 1000L / 200L / 1000L);
            this.curWidth = this.curWidth < 0 ? 0 : this.curWidth;
            this.curHeight = this.curHeight < 0 ? 0 : this.curHeight;
            long offset = Math.abs((this.targetX - this.posX) * (System.currentTimeMillis() - this.animStart) * 1000L / 200L / 1000L);
            offset = offset > Math.abs(this.targetX - this.posX) ? Math.abs(this.targetX - this.posX) : offset;
            // Mirrors opening: the position moves from posX, posY back toward the target point.
            this.curX = this.targetX - this.posX > 0 ? (short)(int)(this.posX + offset) : (short)(int)(this.posX - offset);
            offset = Math.abs((this.targetY - this.posY) * (System.currentTimeMillis() - this.animStart) * 1000L / 200L / 1000L);
            offset = offset > Math.abs(this.targetY - this.posY) ? Math.abs(this.targetY - this.posY) : offset;
            this.curY = this.targetY - this.posY > 0 ? (short)(int)(this.posY + offset) : (short)(int)(this.posY - offset);
            if (this.curWidth == 0 && this.curHeight == 0) {
                // animState stays 1, so this call repeats on each later update until the owner
                // changes the box.
                this.owner.notifyAnimDone(this, true);
            }

        }
    }

    public void handleInput(EventSink sink) {
        // Input is ignored until the box is fully open.
        if (this.animState == 2) {
            if (!this.selected) {
                return;
            }

            super.handleInput(sink);
            // Checked after the list's own handling, so any action from a bound key or the focused
            // child on the same tap is sent first.
            if (GameCanvas.isKeyTapped(262144)) {
                sink.handleAction(this.commandKey, new int[]{this.index});
            }
        }
    }

    public short[] paint(Graphics g, int x, int y) {
        // While animating, only the outline is drawn, at the animated position and size; the x and
        // y arguments are used only once the box is open.
        if (this.animState == 0) {
            g.setColor(4927770);
            g.drawRect(this.curX - 2, this.curY - 2, this.curWidth + 3, this.curHeight + 3);
            g.setColor(44799);
            g.drawRect(this.curX - 1, this.curY - 1, this.curWidth + 1, this.curHeight + 1);
        } else if (this.animState == 1) {
            g.setColor(4927770);
            g.drawRect(this.curX - 2, this.curY - 2, this.curWidth + 3, this.curHeight + 3);
            g.setColor(44799);
            g.drawRect(this.curX - 1, this.curY - 1, this.curWidth + 1, this.curHeight + 1);
        } else {
            if (this.style != 0) {
                g.setColor(0);
                // The black fill is drawn first, 6 pixels right and down, so the box covers all of
                // it except a strip along the right and bottom.
                g.fillRect(x + 6, y + 6, this.width, this.height);
                g.setColor(4927770);
                g.drawRect(x - 2, y - 2, this.width + 3, this.height + 3);
                g.setColor(44799);
                g.drawRect(x - 1, y - 1, this.width + 1, this.height + 1);
            }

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

            if (this.child != null) {
                g.setColor(8609061);
                // A header strip as tall as the child, with the child centred horizontally. The
                // list below starts after the child's height.
                g.fillRect(x, y, this.width, this.child.height);
                this.child.paint(g, x + (this.width - this.child.width) / 2, y);
                y += this.child.height;
            }

            if (this.items != null) {
                if (this.layout == null) {
                    for(int index = 0; index < this.items.length; ++index) {
                        this.items[index].paint(g, x + this.items[index].posX, y + this.items[index].posY);
                    }
                } else {
                    // Same layout path as ItemContainer.paint, starting below the header.
                    this.layout.paintRows(g, this.items, x, y + 2, this.focusIndex, this.topIndex, this.topIndex + this.pageSize, this.width, this.height);
                }
            }

            if (this.showNoIcon) {
                Hud.drawNoIcon(g, 320, 240, 40);
            }
        }

        return null;
    }
}
