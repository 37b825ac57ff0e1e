/*
 * A quantity picker: a boxed number with a button sprite on each of its four edges. Key taps step
 * the count by 1 or 10 within [minValue, maxValue]. Every change, and the starting value of 1, is
 * also written into the host dialog's params table under the "数量" key, so other code can read the
 * current count there. The constructor sizes the item from the widest number it can show. paint
 * places the buttons around an inner box, then draws the count inside it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CounterItem extends Item {
    private final DialogManager host;
    private Sprite[] buttons;
    private int count;
    private int minValue;
    private int maxValue;
    private int numberColour;

    public CounterItem(DialogManager host, int minValue, int maxValue, int numberColour) {
        super(host);
        this.host = host;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.numberColour = numberColour;
        this.count = 1;
        // Published at once, so the params entry exists before any key is pressed.
        host.params.put("数量", new Integer(this.count));
        // Sized from maxValue, taken as the widest number shown. The +24 leaves a 12-pixel band on
        // each side, where paint puts the buttons around the inner box.
        int[] size = Hud.getNumberSize(maxValue, numberColour, false);
        this.width = (short)(size[0] + 24);
        this.height = (short)(size[1] + 24);
        this.buttons = new Sprite[4];
        // Index order matters. handleInput plays 0 for key 1, 1 for key 2, 3 for key 4 and 2 for
        // key 8. paint puts 0 at the top, 1 at the bottom, 2 on the left and 3 on the right.
        this.buttons[0] = new Sprite(280, 0, 0);
        this.buttons[1] = new Sprite(281, 0, 0);
        this.buttons[2] = new Sprite(283, 0, 0);
        this.buttons[3] = new Sprite(284, 0, 0);
    }

    // keys 1/2 change the count by 10, keys 4/8 by 1, clamped to [minValue, maxValue]
    public final void handleInput(EventSink sink) {
        if (GameCanvas.isKeyTapped(1)) {
            // Example: count 7 with minValue 1 gives 7 - 10 = -3, which is below 1, so the count
            // clamps to 1 rather than going under the range.
            this.count = this.count - 10 < this.minValue ? this.minValue : this.count - 10;
            this.host.params.put("数量", new Integer(this.count));
            // Plays sequence 0 once on the button matching this key.
            this.buttons[0].play(0, 1);
        } else if (GameCanvas.isKeyTapped(2)) {
            this.count = this.count + 10 > this.maxValue ? this.maxValue : this.count + 10;
            this.host.params.put("数量", new Integer(this.count));
            this.buttons[1].play(0, 1);
        } else if (GameCanvas.isKeyTapped(4)) {
            this.count = this.count - 1 < this.minValue ? this.minValue : this.count - 1;
            this.host.params.put("数量", new Integer(this.count));
            this.buttons[3].play(0, 1);
        } else if (GameCanvas.isKeyTapped(8)) {
            this.count = this.count + 1 > this.maxValue ? this.maxValue : this.count + 1;
            this.host.params.put("数量", new Integer(this.count));
            this.buttons[2].play(0, 1);
        }

    }

    public final short[] paint(Graphics g, int x, int y) {
        // Each button is placed as if about 10 pixels square. The top and bottom ones are centred
        // horizontally, and the bottom and right ones sit 9 pixels in from the far edge.
        this.buttons[0].setPosition(x + (this.width - 10) / 2, y);
        this.buttons[1].setPosition(x + (this.width - 10) / 2, y + this.height - 9);
        this.buttons[2].setPosition(x, y + (this.height - 10) / 2);
        this.buttons[3].setPosition(x + this.width - 9, y + (this.height - 10) / 2);

        for(int index = 0; index < this.buttons.length; ++index) {
            // Buttons advance their animation only here, so a press effect progresses only while
            // the item is being painted.
            this.buttons[index].update();
            this.buttons[index].draw(g, 0);
        }

        g.setColor(4927770);
        // The inner box is inset 9 pixels per side. With width = number width + 24, the box is the
        // number width + 6 wide.
        g.fillRect(x + 9, y + 9, this.width - 18, this.height - 18);
        // The count is drawn at the horizontal centre, 3 pixels below the top of the inner box.
        Hud.drawNumber(g, this.count, x + this.width / 2, y + 9 + 3, this.numberColour, false, 17);
        return new short[]{this.width, this.height};
    }

    /**
     * Static accessor for the current count. After every change the params entry holds the same
     * value.
     */
    public static final int getCount(CounterItem item) {
        return item.count;
    }
}
