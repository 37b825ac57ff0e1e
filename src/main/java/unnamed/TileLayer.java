/*
 * Tile map layer. readFrom reads a tileset id, grid size, tile size and kind from the stream, then
 * one unsigned byte per cell as a tile index; for kind 1 it reads no cells. drawAsset draws the
 * window of tiles under a world position: it clips to each cell and offsets the whole tileset
 * image so the wanted tile falls inside the clip. draw applies the same technique to the full
 * grid. release evicts the tileset from Asset.cache.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TileLayer extends Asset {
    public byte kind = 0;

    // 瓦片map数据
    public short[][] grid;
    // 相关图片集相关参数
    public Frame tileset;
    public int tileWidth = 16, tileHeight = 16;

    public final void readFrom(DataInputStream input)
        throws IOException {

        // A negative id means there is no tileset; both draw methods then return at once.
        short resId = input.readShort( );

        // 负值表示没有图块集
        if (resId >= 0) {
            tileset =
                ResourceCache.loadImageResource(resId);
        } else
            tileset = null;

        final short rows = input.readShort( );
        final short columns = input.readShort( );
        tileWidth = input.readShort( );
        tileHeight = input.readShort( );
        kind = input.readByte( );

        // 类型1不读取瓦片数据
        if (kind == 1)
            return;

        grid = new short[rows][columns];
        for (int i = 0;
            i < rows;
            i++)
        for (int j = 0;
            j < columns;
            j++) {
            // read() yields 0..255 per cell, so tile indices are limited to one byte.
            grid[i][j] = (short)input.read( );
        }
    }

    public final void release( ) {
        // Evicts only the cache entry for this tileset's id.
        if (tileset != null && Asset.cache.containsKey(new Integer(tileset.id))) {
            Asset.cache.remove(new Integer(tileset.id));
        }

        tileset = null;
        grid = null;
    }

    public final void drawAsset(Graphics g,
                                int clipX, int clipY,
                                int worldX, int worldY,
                                int w, int h) {
        if (tileset == null)
            return;

        int i,
            j,
            regionOffsetX,
            regionOffsetY;

        // 一行块数(除不尽加1)
        int tilesPerLine =
            tileset.width / tileWidth +
            ((tileset.width % tileWidth == 0) ? 0 : 1);

        // 显示框位置转为瓦片开始位置
        int startX = worldX / tileWidth,
            startY = worldY / tileHeight,
            endX   = startX + GameUtils.ceilDiv(w, tileWidth),
            endY   = startY + GameUtils.ceilDiv(h, tileHeight);

        if (startX < 0) startX = 0;
        if (startY < 0) startY = 0;
        // Clamped to the grid; endX and endY are inclusive bounds.
        if (endX >= grid[0].length) endX = grid[0].length - 1;
        if (endY >= grid.length) endY = grid.length - 1;

        for (j = startY;
            j <= endY;
            j++)
        for (i = startX;
            i <= endX;
            i++) {
            // 位置修正值
            regionOffsetX = (i - startX) * tileWidth + clipX - worldX % tileWidth;
            regionOffsetY = (j - startY) * tileHeight + clipY - worldY % tileHeight;
            int regionX = regionOffsetX > clipX ? regionOffsetX : clipX;
            int regionY = regionOffsetY > clipY ? regionOffsetY : clipY;

            // The clip starts no earlier than clipX/clipY and stops at clipX + w or clipY + h,
            // trimming the partial edge tiles.
            g.setClip(regionX, regionY,
                      (regionOffsetX + tileWidth < clipX + w) ?
                      tileWidth - (regionX - regionOffsetX) :
                      clipX + w - (regionX),
                      (regionOffsetY + tileHeight < clipY + h) ?
                      tileHeight - (regionY - regionOffsetY):
                      clipY + h - (regionY));
            // Converts a tile index to its pixel position in the tileset: index 9 with 7 tiles per
            // line is column 2, row 1, which is (32, 16).
            int tileX =
                grid[j][i] % tilesPerLine * tileWidth,
                tileY =
                grid[j][i] / tilesPerLine * tileHeight;

            // Drawing the whole image at this offset places the wanted tile exactly on
            // regionOffsetX/Y, inside the clip.
            tileset.draw(g,
                         regionOffsetX - tileX,
                         regionOffsetY - tileY,
                         0,
                         -1,
                         0, 0);
        }

        // Sets a wide fixed clip afterwards rather than the caller's previous one.
        g.setClip(0, 0, 32767, 32767);
    }

    public final void draw(Graphics g,
                           int clipX, int clipY,
                           int w, int h,
                           int alpha, int flip) {

        if (tileset == null)
            return;

        int rows = grid.length;
        int[] prevClip = { g.getClipX( ), g.getClipY( ), g.getClipWidth( ), g.getClipHeight( ) };

        // 一行块数(除不尽加1)
        int tilesPerLine =
            tileset.width / tileWidth +
            ((tileset.width % tileWidth == 0) ? 0 : 1);

        for (int j = 0;
            j < rows;
            j++)
        for (int i = 0;
            i < grid[j].length;
            i++) {
            // Here clipX and clipY act as a scroll offset subtracted from each cell's grid
            // position.
            int cellX = i * tileWidth - clipX,
                cellY = j * tileHeight - clipY;

            g.setClip(cellX, cellY,
                      tileWidth, tileHeight);

            int tileX = grid[j][i] % tilesPerLine * tileWidth,
                tileY = grid[j][i] / tilesPerLine * tileHeight;
            tileset.draw(
                       g,
                       i * tileWidth - tileX - clipX,
                       j * tileHeight - tileY - clipY,
                       0,
                       -1,
                       0, 0);
        }
        // Restores the caller's clip saved before the loop.
        g.setClip(prevClip[0], prevClip[1], prevClip[2], prevClip[3]);
    }
}
