/*
 * Plain data holder with three short arrays and one byte, and no behavior.
 */
package unnamed;

public final class AnimData {
	public short[] frames;
	public short[] widths;
	public short[] heights;
	public byte type;
}
