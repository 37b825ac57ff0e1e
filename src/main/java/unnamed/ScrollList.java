/*
 * A tabbed pager. Each entry pairs a tab image with a page container. The tabs are drawn in a row
 * across the top with overlapping edges, and only the focused tab's page is painted below them.
 * Focus moves through ItemContainer with key codes 4 and 8, wrapping, while this class keeps a
 * horizontal window of visibleCount tabs from firstVisible to lastVisible. Entries are added with
 * addValue, which keeps image ids, labels and pages aligned by index.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollList extends ItemContainer {
    public int maxWidth;
    public int tabOverlap;
    public short[] shortValues;
    public int textOffset;
    public int lineHeight;
    public String[] stringValues;
    public int firstVisible;
    public int scrollStep;
    public int visibleCount;
    public int lastVisible;
    private final DialogManager owner;

    public ScrollList(DialogManager owner, int width, int height) {
        super(owner, width, height);
        this.owner = owner;
        this.shortValues = new short[0];
        this.stringValues = new String[0];
        this.scrollStep = 1;
        this.textOffset = 3;
        this.tabOverlap = 5;
        // navMode 2 moves the focus with key codes 4 and 8. wrap lets the focus run past either
        // end.
        this.navMode = 2;
        this.wrap = true;
    }

    public final void addItem(Item item) {
    }

    /**
     * Grows the three arrays together, so shortValues[i], stringValues[i] and items[i] describe
     * one tab. maxWidth and lineHeight track the largest tab image so far, and the window is
     * recomputed from them. Example: width 200, tabOverlap 5 and maxWidth 40 give (200 - 5) / 35 =
     * 5 visible tabs.
     */
    public final void addValue(String label, short assetId, ItemContainer page) {
        short[] newValues = new short[this.shortValues.length + 1];
        String[] newLabels = new String[this.stringValues.length + 1];
        Item[] newItems = new Item[this.items.length + 1];
        System.arraycopy(this.shortValues, 0, newValues, 0, this.shortValues.length);
        System.arraycopy(this.stringValues, 0, newLabels, 0, this.stringValues.length);
        System.arraycopy(this.items, 0, newItems, 0, this.items.length);
        newValues[this.shortValues.length] = assetId;
        newLabels[this.stringValues.length] = label;
        newItems[this.items.length] = page;
        this.shortValues = newValues;
        this.stringValues = newLabels;
        this.items = newItems;
        int assetWidth = Asset.getSpriteWidth(assetId, 0);
        int assetHeight = Asset.getSpriteHeight(assetId, 0);
        this.maxWidth = this.maxWidth < assetWidth ? assetWidth : this.maxWidth;
        this.lineHeight = this.lineHeight < assetHeight ? assetHeight : this.lineHeight;
        // tabs overlap by tabOverlap, so each one takes maxWidth - tabOverlap
        this.visibleCount = (this.width - this.tabOverlap) / (this.maxWidth - this.tabOverlap);
        this.firstVisible = 0;
        this.lastVisible = this.visibleCount > this.shortValues.length ? this.shortValues.length : this.visibleCount;
        // Below 5 tabs there is no scroll margin. Otherwise handleInput scrolls one tab before the
        // focus reaches the edge of the window.
        if (this.shortValues.length < 5) {
            this.scrollStep = 0;
        } else {
            this.scrollStep = 1;
        }

        // Every add resets the focus to the first selectable page.
        this.focusIndex = DialogManager.firstSelectable(this.owner, this.items);
        this.items[this.focusIndex].setSelected(true);
    }

    public final void handleInput(EventSink sink) {
        if (this.selected) {
            // Taken before the base class moves the focus, so the window can be shifted in the
            // direction of travel.
            int previous = this.focusIndex;
            super.handleInput(sink);
            if (this.focusIndex != previous) {
                this.items[previous].setSelected(false);
                this.items[this.focusIndex].setSelected(true);
            }

            if (this.focusIndex > previous) {
                if (this.focusIndex >= this.firstVisible + this.visibleCount - this.scrollStep) {
                    // Example with visibleCount 5, scrollStep 1, 10 tabs and window 0-4: moving to
                    // 4 reaches 0 + 5 - 1, so firstVisible = 4 - 5 + 1 + 1 = 1 and tabs 1-5 show,
                    // one beyond the focus. On the last tab the extra step is dropped.
                    this.firstVisible = this.focusIndex - this.visibleCount + 1 + (this.focusIndex >= this.items.length - 1 ? 0 : this.scrollStep);
                    this.lastVisible = this.firstVisible + this.visibleCount > this.items.length ? this.items.length : this.firstVisible + this.visibleCount;
                    return;
                }
            } else if (this.focusIndex < previous && this.focusIndex < this.firstVisible + this.scrollStep) {
                // Entering the first scrollStep tabs of the window shifts it so one tab stays
                // visible before the focus, or back to 0 at the first tab. This branch also
                // handles a wrap from the last tab to index 0.
                this.firstVisible = this.focusIndex - (this.focusIndex <= 0 ? 0 : this.scrollStep);
                this.lastVisible = this.firstVisible + this.visibleCount > this.items.length ? this.items.length : this.firstVisible + this.visibleCount;
            }

        }
    }

    public final short[] paint(Graphics g, int x, int y) {
        g.setColor(3407806);
        // The four horizontal lines form a band at lineHeight, between the tab row and the page.
        g.drawLine(x, y + this.lineHeight - 2, x + this.width, y + this.lineHeight - 2);
        g.setColor(1848622);
        g.drawLine(x, y + this.lineHeight - 1, x + this.width, y + this.lineHeight - 1);
        g.setColor(13347433);
        g.fillRect(x, y + this.lineHeight, this.width, 2);
        g.setColor(14465915);
        g.drawLine(x, y + this.lineHeight + 2, x + this.width, y + this.lineHeight + 2);
        int slot = 0;

        // tabs left of the focused one are drawn first, then those to its right, then the focused tab on top
        int index;
        Asset asset;
        for(index = this.firstVisible; index < this.focusIndex; ++index) {
            if (this.shortValues != null) {
                if ((asset = ResourceCache.loadResource(this.shortValues[index], false)) != null) {
                    // Each tab after the first in the window shifts left by tabOverlap per slot,
                    // so neighbouring tabs overlap. Example: textOffset 3, maxWidth 40, tabOverlap
                    // 5 and slot 2 give x + 3 + 80 - 10 = x + 73.
                    asset.draw(g, x + this.textOffset + (index - this.firstVisible) * this.maxWidth - slot * this.tabOverlap, y, -1, 0, 0, 0);
                }
            } else if (this.stringValues != null) {
                g.setColor(16777215);
                g.drawString(this.stringValues[index], x + this.textOffset + index * this.maxWidth, y, 0);
            }

            ++slot;
        }

        // slot restarts at the rightmost window position, capped by the tab count, and counts down
        // as the loop walks right to left.
        slot = this.visibleCount - 1 > this.shortValues.length - 1 ? this.shortValues.length - 1 : this.visibleCount - 1;

        // Tabs right of the focus are drawn from the far right inward, so each nearer tab covers
        // the overlapping edge of the one beyond it.
        for(index = this.lastVisible - 1; index > this.focusIndex; --slot) {
            if (this.shortValues != null) {
                if ((asset = ResourceCache.loadResource(this.shortValues[index], false)) != null) {
                    asset.draw(g, x + this.textOffset + (index - this.firstVisible) * this.maxWidth - slot * this.tabOverlap, y, -1, 0, 0, 0);
                }
            } else if (this.stringValues != null) {
                g.setColor(16777215);
                g.drawString(this.stringValues[index], x + this.textOffset + index * this.maxWidth, y, 0);
            }

            --index;
        }

        if (this.shortValues != null) {
            if ((asset = ResourceCache.loadResource(this.shortValues[this.focusIndex], false)) != null) {
                // The focused tab is drawn last, on top of both neighbours, with its fifth draw
                // argument set to 1 instead of 0.
                asset.draw(g, x + this.textOffset + (this.focusIndex - this.firstVisible) * this.maxWidth - (this.focusIndex - this.firstVisible) * this.tabOverlap, y, -1, 1, 0, 0);
            }
        } else if (this.stringValues != null) {
            g.setColor(16777215);
            g.drawString(this.stringValues[this.focusIndex], x + this.textOffset + this.focusIndex * this.maxWidth, y, 0);
        }

        // The arrows span the width less textOffset on each side, and receive firstVisible,
        // visibleCount and the tab count.
        Hud.drawArrows(g, x, y + 5, this.width - this.textOffset - this.textOffset, (byte)0, this.firstVisible, this.visibleCount, this.shortValues.length);
        if (this.items != null) {
            // Only the focused tab's page is painted, directly below the tab row.
            this.items[this.focusIndex].paint(g, x, y + this.lineHeight);
        }

        return new short[]{this.width, this.height};
    }
}
