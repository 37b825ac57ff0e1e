/*
 * Contract for panels that are filled with labelled commands, track a focus, and paint themselves
 * into a given rectangle, returning a size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Panel {
    int getCount();

    void setItems(int count, String[] labels, byte[] commands, EventSink sink);

    void setFocus(Focus focus, int index);

    void reset();

    short[] paintPanel(Graphics g, int x, int y, int width, int height, int offset, Focus focus, int index);
}
