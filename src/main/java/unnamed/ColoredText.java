/*
 * Pairs a text label with an integer colour, both set at construction.
 */
package unnamed;

public final class ColoredText {

    public int color;
    public String label;

    public ColoredText(String label, int color) {
        this.label = label;
        this.color = color;
    }
}
