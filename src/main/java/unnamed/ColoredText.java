package unnamed;

public final class ColoredText {

    public int count;
    public String label;

    public ColoredText(String label, int count) {
        this.label = label;
        this.count = count;
    }
}
