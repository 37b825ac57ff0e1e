/*
 * Draws a scrolling battle map in two passes: first a background kept in a shared off-screen image
 * that wraps like a ring buffer, then the map's sprites and entities on top. The constructors
 * widen the scene layer to at least 320 by 240. Given a map id, they also load that map's tile
 * grid into a MarkerElement placed among the layer's children. drawCached keeps the cache aligned
 * to a 16 by 8 tile grid and repaints only the column or row of tiles that scrolls into view. It
 * refills the whole cache after a jump of more than one tile. Tile queries read heights and
 * walkability flags straight from the loaded grid for movement checks.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Battle {

    public SceneLayer canvas;
    public short mapId;
    public MarkerElement board;

    public int viewWidth;
    public int viewHeight;

    /**
     * Static, so the cache image is shared by every Battle instance, and reset in any constructor
     * discards it.
     */
    public static Image cacheImage = null;
    public Graphics cacheGraphics = null;
    /**
     * Ring-buffer position, in tiles, of the cache column and row that held the view's left and
     * top edge last time. It is compared with the newly computed start to detect a one-tile
     * scroll.
     */
    public int cacheColumn = 0;
    public int cacheRow = 0;
    /**
     * Map position the cache was filled from. It moves back by a whole cache width or height when
     * the view scrolls before it, so the modulo in drawCached stays non-negative.
     */
    public int cacheOriginX = 0;
    public int cacheOriginY = 0;
    public int tileWidth = 16;
    public int tileHeight = 8;
    /**
     * Sub-tile phase of the map position at fill time, e.g. mapX 37 with 16-pixel tiles gives 5.
     * Tile boundaries are snapped to this phase afterwards.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Static and set by reset; while it is true, the next drawCached call refills the whole cache.
     */
    public static boolean cacheInvalid = true;

    /**
     * Map position of the previous drawCached call, used to detect jumps.
     */
    public int lastX = 0;
    public int lastY = 0;

    public Battle(SceneLayer canvas) {
        try {
            this.canvas = canvas;
            // Narrow layers are widened to 320 and shifted left by half the difference so they
            // stay centred, e.g. width 240 gives offsetX -40.
            if (this.canvas.width < 320) {
                canvas.offsetX = -(320 - this.canvas.width) / 2;
                this.viewWidth = 320;
                this.canvas.width = 320;
            } else {
                this.viewWidth = this.canvas.width;
            }
            
            if (this.canvas.height < 240) {
                // Layer 159 is shifted up by the full missing height, which keeps its bottom edge
                // in place. Other short layers are centred as the width is.
                if (canvas.id == 159) {
                    this.canvas.offsetY = -(240 - this.canvas.height);
                    this.viewHeight = 240;
                    this.canvas.height = 240;
                } else {
                    this.canvas.offsetY = -(240 - this.canvas.height) / 2;
                    this.viewHeight = 240;
                    this.canvas.height = 240;
                }
            } else {
                this.viewHeight = this.canvas.height;
            }
            
            Hud.gradientTopColor = 0x3aa7da;
            Hud.gradientBottomColor = 0xa9f6f8;

        } catch (Exception ex) {
            ex.printStackTrace();
            // On failure the layer's cell count is logged, and reset still runs afterwards.
            Log.log((new StringBuffer()).append("mapInfo.attr.propInfo").append(this.canvas.group.cells.length).toString());
        }
        reset();
    }

    public Battle(SceneLayer canvas, short mapId) {
        this(canvas);
        this.mapId = mapId;

        // Reads the resource /data/<mapId>.map, e.g. map 12 reads /data/12.map.
        DataInputStream mapStream = new DataInputStream(new Object().getClass().getResourceAsStream((new StringBuffer()).append("/data/").append(mapId).append(".map").toString()));
        try {
            board = new MarkerElement();
            board.load(mapStream);

            // The first MarkerElement already among the children is replaced, so only one board is
            // kept. If there is none, the board is inserted at the front.
            for (int i = 0; i < canvas.children.size(); i++) {
                if (canvas.children.elementAt(i) instanceof MarkerElement) {
                    canvas.children.setElementAt(board, i);
                    mapStream.close();
                    return;
                }
            }

            canvas.children.insertElementAt(board, 0);
            mapStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
    }

    public final void tick() {
        if (board != null) {
            board.updateAnimations();
        }
    }

    public final int heightAt(int x, int y) {
        // Tile height is the low six bits of the tile value, 0 to 63; the grid is indexed [y][x].
        return board.tiles[y][x] & 0x3f;
    }

    public final boolean isWalkable(int x, int y) {
        // The short is sign-extended, so the test passes only when bit 15 of the tile is clear,
        // i.e. the stored value is non-negative.
        return (board.tiles[y][x] & ~0x7fff) == 0;
    }

    /**
     * Bounds are checked first so the height lookups never index outside the grid. For example, a
     * step from height 3 to height 5 with maxDelta 1 fails because the difference of 2 exceeds 1.
     */
    public final boolean canStep(int fromX, int fromY, int toX, int toY, int maxDelta) {
        if (isOffBoard(toX, toY)) {
            return false;
        }
        if (!isWalkable(toX, toY)) {
            return false;
        }
        int toTile = heightAt(toX, toY);
        int fromTile = heightAt(fromX, fromY);
        if (Math.abs(toTile - fromTile) > maxDelta) {
            return false;
        }
        return true;
    }

    public final boolean isOffBoard(int x, int y) {
        // x is bounded by board.height and y by board.width, matching tiles[y][x] over a grid
        // allocated as [width][height].
        if (x < 0 || x > board.height - 1) {
            return true;
        }
        if (y < 0 || y > board.width - 1) {
            return true;
        }
        return false;
    }

    public final void reset() {
        // Also restores the 16 by 8 tile size and drops the image, so the next drawCached
        // recreates the image at the size it needs.
        cacheInvalid = true;
        cacheImage = null;
        cacheGraphics = null;
        cacheColumn = 0;
        cacheRow = 0;
        cacheOriginX = 0;
        cacheOriginY = 0;
        tileWidth = 16;
        tileHeight = 8;
        offsetX = 0;
        offsetY = 0;
    }

    public final void drawCached(Graphics g, int x, int y, int mapX, int mapY, int w, int h) {
        // A move of more than one tile since the last call, e.g. lastX 0 to mapX 20 with 16-pixel
        // tiles, cannot be patched with one column or row, so the cache is rebuilt.
        if (Math.abs(mapX - lastX) > tileWidth || Math.abs(mapY - lastY) > tileHeight) {
            reset();
        }
        lastX = mapX;
        lastY = mapY;

        // The cache covers the view rounded up to whole tiles plus one spare tile in each
        // direction: 320 by 240 gives 336 by 248, which is 21 columns and 31 rows.
        int cacheWidth = (GameUtils.ceilDiv(w, tileWidth) * tileWidth) + tileWidth;
        int cacheHeight = (GameUtils.ceilDiv(h, tileHeight) * tileHeight) + tileHeight;

        if (cacheInvalid) {
            cacheInvalid = false;

            if (cacheImage == null) {
                cacheImage = Image.createImage(cacheWidth, cacheHeight);
            }
            cacheGraphics = cacheImage.getGraphics();

            cacheOriginX = mapX;
            cacheOriginY = mapY;

            offsetX = mapX % tileWidth;
            offsetY = mapY % tileHeight;

            cacheColumn = 0;
            cacheRow = 0;

            // A fill paints the whole cache from the current map position; later calls only patch
            // strips.
            canvas.drawAsset(cacheGraphics, 0, 0, mapX, mapY, cacheWidth, cacheHeight);
        }

        // Snaps the map position down to the tile grid with the fill-time phase, e.g. offsetX 5
        // and mapX 50 give 37. The subtractions below adjust for Java's truncation toward zero
        // when mapX is below the phase.
        int alignedX = ((mapX - offsetX) / tileWidth) * tileWidth + offsetX;
        int alignedY = ((mapY - offsetY) / tileHeight) * tileHeight + offsetY;

        if (mapX < offsetX) {
            alignedX -= tileWidth;
        }
        if (mapY < offsetY) {
            alignedY -= tileHeight;
        }
        if (mapX < cacheOriginX) {
            cacheOriginX -= cacheWidth;
        }
        if (mapY < cacheOriginY) {
            cacheOriginY -= cacheHeight;
        }

        // Finds where the view's left and top edges fall in the wrapped cache, in tiles. With
        // origin 0, mapX 50 and 21 columns, (50 % 336) / 16 = 3. Negative remainders are wrapped
        // back into range.
        int columnStart = ((mapX - cacheOriginX) % cacheWidth) / tileWidth;
        int rowStart = ((mapY - cacheOriginY) % cacheHeight) / tileHeight;

        if (columnStart < 0) {
            columnStart += cacheWidth / tileWidth;
        }
        if (rowStart < 0) {
            rowStart += cacheHeight / tileHeight;
        }

        if (cacheImage != null) {
            // Repaints the column that just scrolled into view. Scrolling right paints the
            // rightmost visible column at insertX. Scrolling left by one, or moving away from
            // column 0 by other than one, switches to the new start column and paints the left
            // edge at alignedX instead.
            if (columnStart != cacheColumn) {
                int insertX = alignedX + ((cacheWidth / tileWidth) - 1) * tileWidth;
                if ((cacheColumn == 0 && Math.abs(columnStart - cacheColumn) != 1) || (columnStart < cacheColumn && Math.abs(columnStart - cacheColumn) == 1)) {
                    cacheColumn = columnStart;
                    insertX = alignedX;
                }

                // The cache column wraps vertically at rowStart, so it is painted in two parts.
                // Rows from sy to the bottom get map rows starting at alignedY, and the top sy
                // pixels get the rows below those.
                int sy = rowStart * tileHeight;
                int remY = cacheImage.getHeight() - sy;

                canvas.drawAsset(cacheGraphics, cacheColumn * tileWidth, sy, insertX, alignedY, tileWidth, remY);
                canvas.drawAsset(cacheGraphics, cacheColumn * tileWidth, 0, insertX, alignedY + remY, tileWidth, sy);

                cacheColumn = columnStart;
            }

            // Patches a newly exposed row the same way, split horizontally at columnStart so each
            // half lands in its wrapped position.
            if (rowStart != cacheRow) {
                int insertY = alignedY + ((cacheHeight / tileHeight) - 1) * tileHeight;
                if ((cacheRow == 0 && Math.abs(rowStart - cacheRow) != 1) || (rowStart < cacheRow && Math.abs(rowStart - cacheRow) == 1)) {
                    cacheRow = rowStart;
                    insertY = alignedY;
                }

                int sy = cacheRow * tileHeight;
                int sx = columnStart * tileWidth;
                int remX = cacheImage.getWidth() - sx;

                canvas.drawAsset(cacheGraphics, sx, sy, alignedX, insertY, remX, tileHeight);
                canvas.drawAsset(cacheGraphics, 0, sy, alignedX + remX, insertY, sx, tileHeight);

                cacheRow = rowStart;
            }

            int offX = mapX - cacheOriginX;
            int offY = mapY - cacheOriginY;

            // The four regions reassemble the wrapped cache. The part from (columnStart, rowStart)
            // to the end goes at the top left, then the wrapped bottom, right and corner pieces
            // follow. The sub-tile remainders of offX and offY shift everything for pixel-smooth
            // scrolling, and the clip trims the spare tile.
            g.setClip(x, y, w, h);

            g.drawRegion(cacheImage, columnStart * tileWidth, rowStart * tileHeight, cacheWidth - columnStart * tileWidth, cacheHeight - rowStart * tileHeight, 0, x - offX % tileWidth, y - offY % tileHeight, 0);
            g.drawRegion(cacheImage, columnStart * tileWidth, 0, cacheWidth - columnStart * tileWidth, rowStart * tileHeight, 0, x - offX % tileWidth, (y - offY % tileHeight) + (cacheHeight - rowStart * tileHeight), 0);
            g.drawRegion(cacheImage, 0, rowStart * tileHeight, columnStart * tileWidth, cacheHeight - rowStart * tileHeight, 0, (x - offX % tileWidth) + (cacheWidth - columnStart * tileWidth), y - offY % tileHeight, 0);
            g.drawRegion(cacheImage, 0, 0, columnStart * tileWidth, rowStart * tileHeight, 0, (x - offX % tileWidth) + (cacheWidth - columnStart * tileWidth), (y - offY % tileHeight) + (cacheHeight - rowStart * tileHeight), 0);
        }
    }

    public final void draw(Graphics g, int x, int y) {
        // The background always spans 320 by 240 at the screen origin. The board is then drawn
        // shifted by the layer's centring offsets, and GameCanvas.frameTime ends up holding the
        // milliseconds spent on the board alone.
        drawCached(g, 0, 0, x, y, 320, 240);

        GameCanvas.frameTime = System.currentTimeMillis();
        if (board != null) {
            board.draw(g, canvas.offsetX + x, canvas.offsetY + y, 0, 0, 0, 0);
        }
        GameCanvas.frameTime = System.currentTimeMillis() - GameCanvas.frameTime;
    }
}
