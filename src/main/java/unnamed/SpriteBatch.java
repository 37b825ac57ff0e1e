/*
 * Loads a list of placed sprites from a stream and draws them, keeping each animated sprite's
 * current frame and the time of its last frame change so that frames advance over time. load must
 * run before either draw method, since both read entries, palettes and lastTicks. release nulls
 * entries and palettes. drawAsset tests each sprite's pixel rectangle against a clip area, while
 * draw offsets by a viewport and uses Asset.isVisible.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * 精灵包：一组 {@link Asset} 精灵的批量载入与绘制（含动画帧推进）。
 */
public final class SpriteBatch extends Asset {
	/** 每个精灵的数据：资源号、精灵索引、x、y、层、当前帧 */
	public short[][] entries;
	/** 每个精灵对应的调色板，未登记的资源为 -1 */
	public byte[] palettes;

	/** 每个精灵上次切换帧的时间 */
	public long[] lastTicks;
	
	/** 从资源流载入。 */
	public final void load(DataInputStream in) throws IOException {
		// 跳过两个未使用的值
		in.readShort();
		in.readShort();
		int i;
		// 精灵数
		final short length = in.readShort();
		entries = new short[length][6];
		palettes = new byte[length];
		lastTicks = new long[length];
		
		for (i = 0; i < entries.length; ++i) {
			// 资源号
			entries[i][0] = in.readShort();
			// 查找该资源的调色板
			final int assetIndex = indexOf(entries[i][0]);
			// An asset that indexOf does not find gets palette -1.
			if (assetIndex != -1)
				palettes[i] = paletteIndices[assetIndex];
			else // 未登记的资源
				palettes[i] = -1;
			// Here the asset is loaded with the flag true, as draw does. drawAsset passes false
			// and skips a sprite when that returns null.
			final Asset asset = ResourceCache.loadResource((int) entries[i][0], true);
			// 精灵索引
			entries[i][1] = in.readByte();
			// 所在像素坐标
			entries[i][2] = in.readShort();
			entries[i][3] = in.readShort();
			// 渲染层
			entries[i][4] = in.readByte();
			// 动画从随机帧开始
			if (asset instanceof Animation) {
				final int frameCount = ((Animation) asset).getFrameCount((int) entries[i][1]);
				// Shifting with >>> 1 clears the sign bit, so the modulo lands in 0 to frameCount
				// - 1 and animations start staggered.
				entries[i][5] = (short) ((random.nextInt() >>> 1) % frameCount);
			}
			lastTicks[i] = 0;
		}
	}
	

	/**
	 * 释放资源：从缓存中移除各精灵的资源并清空数据。
	 */
	public final void release() {
		for (int i = 0; i < entries.length; i++) {
			// 若在缓存中则删除
			final short res = entries[i][0];
			// Keys are Integer, and an Integer never equals a Short of the same value, so the id
			// is boxed as Integer here.
			if (Asset.cache.containsKey(new Integer(res)))
				Asset.cache.remove(new Integer(res));
		}
		entries = null;
		palettes = null;
	}
	
	/** 在剪切区内绘制与可视区域相交的精灵。 */
	public final void drawAsset(Graphics g, int x, int y, int clipX, int clipY, int clipW, int clipH) {
		int i;
		// 剪切边界
		g.setClip(x, y, clipW, clipH);
		for (i = 0; i < entries.length; ++i) {
			Asset asset;
			int locType;
			// classifyOverlap returns 2 when inside, 4 when overlapping and 1 when apart, so only
			// sprites entirely outside the area are skipped.
			if (
					// 取已载入的资源
					(asset = ResourceCache.loadResource((int) entries[i][0], false)) != null &&
					// 只绘制位于区域内或与区域相交的精灵
					((locType = GameUtils.classifyOverlap(entries[i][2] - getSpriteOffsetX(entries[i][0], entries[i][1]), entries[i][3] - getSpriteOffsetY(entries[i][0], entries[i][1]), getSpriteWidth(entries[i][0], entries[i][1]), getSpriteHeight(entries[i][0], entries[i][1]), clipX, clipY, clipW, clipH)) == 2 || locType == 4))
			{
				// 更新帧
				if (asset instanceof Animation) {
					// A negative result keeps both the current frame and its tick.
					final int newFrame = Asset.nextFrame(entries[i][0], entries[i][1], entries[i][5], lastTicks[i], System.currentTimeMillis()); 
					if (newFrame >= 0) {
						entries[i][5] = (short) newFrame;
						lastTicks[i] = System.currentTimeMillis();
					}
				}
				asset.draw(g, x + entries[i][2] - clipX, y + entries[i][3] - clipY, (int) palettes[i], (int) entries[i][1], (int) entries[i][5], (int) entries[i][4]);
			}
		}
		
		// 恢复剪切区
		g.setClip(0, 0, 32767, 32767);
	}
	
	
	/**
	 * 绘制可见的精灵并按时间推进其动画帧。
	 *
	 * @param g 画布
	 * @param cx 视口 X
	 * @param cy 视口 Y
	 */
	public final void draw(Graphics g, int cx, int cy, int cw, int ch, int nw, int nh) {
		// 当前时间
		final long curTick = System.currentTimeMillis();
		int i;
		for (i = 0; i < entries.length; ++i) {
			// 载入资源
			final Asset asset = ResourceCache.loadResource((int) entries[i][0], true);
			// 不可见的精灵不绘制
			if (Asset.isVisible(cx, cy, entries[i][2] - getSpriteOffsetX(entries[i][0], entries[i][1]), entries[i][3] - getSpriteOffsetY(entries[i][0], entries[i][1]), getSpriteWidth(entries[i][0], entries[i][1]), getSpriteHeight(entries[i][0], entries[i][1])))
			{
				// 更新帧
				if (asset instanceof Animation) {
					// Every sprite is compared against the single curTick taken on entry, while
					// drawAsset reads the clock per sprite.
					final int newFrame = Asset.nextFrame(entries[i][0], entries[i][1], entries[i][5], lastTicks[i], curTick); 
					if (newFrame >= 0){
						entries[i][5] = (short) newFrame;
						lastTicks[i] = curTick;
					}
				}
				// The screen position is the sprite position minus the viewport origin.
				asset.draw(g, entries[i][2] - cx, entries[i][3] - cy, (int) palettes[i], (int) entries[i][1], (int) entries[i][5], (int) entries[i][4]);
			}
		}
	}

}
