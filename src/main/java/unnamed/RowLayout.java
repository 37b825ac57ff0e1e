/*
 * Paints the items from start up to end, either side by side or as a column, and returns the total
 * size it used. Row mode advances x by each item's width plus gap. Column mode centres the rows
 * vertically in the given height and aligns each row left, right or centred. It then draws scroll
 * arrows from extent and the item count.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RowLayout {
    // 0: items placed side by side, 1: items stacked in a column
    public byte mode;
    public short gap;
    public short padding;
    public byte alignment = 2;
    public short extent;

    public RowLayout(DialogManager owner, byte mode, int padding, int gap, int extent, int reserved) {
        // owner and reserved are not stored. alignment keeps its default of 2, centred, unless the
        // longer constructor sets it.
        this.mode = mode;
        this.gap = (short)gap;
        this.padding = (short)padding;
        this.extent = (short)extent;
    }

    public RowLayout(DialogManager owner, byte mode, int padding, int gap, int extent, int reserved, byte alignment) {
        this(owner, mode, padding, gap, extent, reserved);
        this.alignment = alignment;
    }

    public final short[] paintRows(Graphics g, Item[] items, int x, int y, int focus, int start, int end, int width, int height) {
        // Returns {0, 0} for a null or empty list.
        short[] size = new short[]{0, 0};
        if (items != null && items.length != 0) {
            int originX = x;
            int spare = 0;
            if (items != null) {
                switch(this.mode) {
                    case 0:
                        for(int index = start; index < items.length && index < end; ++index) {
                            short[] itemSize = items[index].paint(g, x, y);
                            // The returned width sums each item's width plus gap, so it includes
                            // one trailing gap. The returned height is that of the tallest item.
                            size[0] = (short)((int)size[0] + (itemSize[0] + this.gap));
                            x += itemSize[0] + this.gap;
                            size[1] = size[1] < itemSize[1] ? itemSize[1] : size[1];
                        }
                        break;
                    case 1:
                        // the column is centred vertically; the scroll arrows sit just above it
                        int rowY;
                        // Centring takes every row to be as tall as items[0]. Example: height 100,
                        // row height 16, padding 4 and extent 4 give rowY = y + (100 - 80) / 2 = y
                        // + 10, and the arrows start at y.
                        int arrowY = (rowY = y + (height - (items[0].height + this.padding) * this.extent) / 2) - 10;

                        for(int index = start; index < items.length && index < end; ++index) {
                            int itemX;
                            switch(this.alignment) {
                                case 0:
                                default:
                                    // Left alignment uses the original x. Only row mode moves x,
                                    // so here it equals x.
                                    itemX = originX;
                                    break;
                                case 1:
                                    itemX = x + width - items[index].width;
                                    break;
                                case 2:
                                    itemX = x + (width - items[index].width) / 2;
                            }

                            short[] itemSize = items[index].paint(g, itemX, rowY);
                            // The returned height adds one padding per drawn row.
                            size[1] = (short)((int)size[1] + (itemSize[1] + this.padding));
                            rowY += itemSize[1] + this.padding;
                            size[0] = size[0] < itemSize[0] ? itemSize[0] : size[0];
                        }

                        // The arrows are centred across the width and span the drawn column plus
                        // 10 pixels.
                        Hud.drawArrows(g, x + width / 2, arrowY, size[1] + 10, (byte)1, start, this.extent, items.length);
                }
            }

            return size;
        } else {
            return size;
        }
    }
}
