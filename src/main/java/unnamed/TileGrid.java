/*
 * Loads a cell size and a byte grid from a stream, then fills one cellWidth-by-cellHeight
 * rectangle for each nonzero cell. read must run before draw, and after clear nothing can be drawn
 * until the next read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 矩形タイル単位のグリッドを保持し、描画するクラス。
 * <p>
 * - 各マスの値が0以外のとき、そのマスを塗りつぶして描画する。<br>
 * - タイルのサイズとレイアウトはストリームから読み込む。<br>
 */
public final class TileGrid extends Asset {

	public int cellWidth  = 8;
	public int cellHeight = 8;
	public byte[][] cells;

	
	/**
	 * ストリームからタイルサイズとタイルレイアウトをロード
	 * @param dis          入力ストリーム
	 */
	public final void read(DataInputStream dis) throws IOException {
		cellWidth = dis.readShort();
		cellHeight = dis.readShort();
		short rows = dis.readShort();
		short cols = dis.readShort();
		// Counts are signed shorts, so a negative count makes this allocation throw; cells are
		// then read row by row.
		cells = new byte[rows][cols];
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++)
				cells[r][c] = dis.readByte();
	}

	/**
	 * タイルレイアウトの参照をクリア
	 */
	public final void clear() {
		cells = null;
	}

	/**
	 * 値が0以外のタイル矩形をGraphics上に描画
	 * @param g         Graphicsオブジェクト
	 */
	public final void draw(Graphics g, int originX, int originY, int width, int height, int scaleX, int scaleY) {
		for (int r = 0; r < cells.length; r++)
			for (int c = 0; c < cells[r].length; c++)
				if (cells[r][c] != 0)
					g.fillRect(originX+c*cellWidth, originY+r*cellHeight, cellWidth, cellHeight);
	}

}
