/*
 * Scene node holding child assets plus per-item arrays; it draws its children in reverse index
 * order and frees the layers it holds on release.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 15 fields +--------------------------------------+
public final class SceneLayer extends Asset
{
    // objects
    public Object[] items;
    public short[] itemX;
    public short[] itemY;
    public byte[] itemFlips;
    public byte[] itemActions;
    public byte[] itemPalettes;
    public byte[] itemFrames;
    public TileLayer layer;
    public SpriteBatch overlay;
    public TileGrid group;
    public Vector children = new Vector();
	
    // ints
    public int width;
    public int height;
    /**
     * Shift subtracted from the origin passed to each TileLayer and SpriteBatch child in
     * drawAsset.
     */
    public int offsetX = 0;
    public int offsetY = 0;
	
    // constructor --------------------------------------------------------
    public SceneLayer() 
	{
    }
    
    public final void draw(Graphics g, int offX2, int offY, int ix, int iy, int tx, int ty) 
	{
		// Walks children from last to first, so element 0 is drawn last and lands on top; grids
		// and markers are skipped, and the last four arguments are passed as zero.
		int i = children.size() - 1;
		while (i >= 0) 
		{
			if (!(children.elementAt(i) instanceof TileGrid) 
			&& (!(children.elementAt(i) instanceof MarkerElement)))
				((Asset)children.elementAt(i)).draw(g, offX2, offY, 0, 0, 0, 0);
			i--;
		}
    }
    public final void drawAsset(Graphics g, int offX, int offY, int offX2, int offY2, int ix, int iy) 
	{
		g.setClip(offX, offY, ix, iy);
		// The gradient is placed at offX - offX2, offY - offY2 and covers the layer's width and
		// height inside the clip just set.
		Hud.drawDefaultGradient(g, offX - offX2, offY - offY2, width, height);

		int i = children.size() - 1;
		while (i >= 0) 
		{
			if (children.elementAt(i) instanceof TileLayer)
				((TileLayer)children.elementAt(i)).drawAsset(g, offX - offsetX, offY - offsetY, offX2, offY2, ix, iy);
			else if (children.elementAt(i) instanceof SpriteBatch)
				((SpriteBatch)children.elementAt(i)).drawAsset(g, offX - offsetX, offY - offsetY, offX2, offY2, ix, iy);
			g.setClip(0, 0, 32767, 32767);
			i--;
		}
    }
    /**
     * After this, children is null, so draw and drawAsset must not be called on this layer again.
     */
    public final void release() 
	{
		if (layer != null)
			layer.release();
		if (group != null)
			group.clear();
		if (overlay != null)
			overlay.release();
		overlay = null;
		group = null;
		layer = null;
		items = null;
		itemX = null;
		itemY = null;

		this.itemActions = null;
		this.itemPalettes = null;
		this.itemFrames = null;
		if (children != null)
			children.removeAllElements();
		children = null;
    }
}
