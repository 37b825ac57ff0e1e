/*
 * Plain holder for one map's dimensions, per-cell short tables, title and id, with no behaviour.
 */
package unnamed;

/**
 * マップのデータを保持する構造体
 */
public final class MapData {

	public short   width;
	public short   height;
	public short[][] tiles;
	public short[]   rowIndex;
	public short[][] collision;
	public short[][] flags;
	public short[][] extra;
	public String  title;
	public short   id;

}
