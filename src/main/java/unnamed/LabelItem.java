/*
 * Text item that switches between a normal and a focus colour as it is selected, and draws its
 * text through TextLayout within its width and height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LabelItem extends Item {
    public String text;
    public int normalColor;
    public int focusColor;
    public int currentColor;

    public LabelItem(DialogManager owner, String text, int normalColor, int focusColor, int lineSpacing) {
        super(owner);
        this.text = text;
        this.normalColor = normalColor;
        this.focusColor = focusColor;
        this.currentColor = normalColor;
        // Width and height are not set here. They stay 0 until the caller assigns them, and paint
        // passes them as the text box.
        this.lineSpacing = lineSpacing;
    }

    public final short[] paint(Graphics g, int x, int y) {
        // The clip is saved and restored around drawText, so a clip set by that call does not
        // carry into later painting.
        int[] clip = new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
        g.setColor(this.currentColor);
        TextLayout.drawText(g, this.text, 0, x, y, this.width, this.height, this.lineSpacing);
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
        return new short[]{this.width, this.height};
    }

    public final void setSelected(boolean selected) {
        super.setSelected(selected);
        // Uses the requested state rather than the stored flag, so a non-selectable label still
        // shows focusColor when asked to select.
        this.currentColor = selected ? this.focusColor : this.normalColor;
    }
}
