/*
 * Plain data holder for sprite fields, with no behaviour of its own.
 */
package unnamed;

public final class SpriteData {
	public short kind;
	public short count;
	public short[] rows;
	public short[] columns;
	public short[][] frames;
	public boolean[] flags;
	public String[] labels;
	public short[][] frameOffsets;
	public String text;
}
