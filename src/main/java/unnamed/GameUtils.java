package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * 游戏杂项工具：线程休眠、图片载入、整数运算、矩形关系判断及重绘等待。
 */
public final class GameUtils {
	/** 线程休眠指定毫秒数，异常时静默忽略 */
	public static final void sleep(long ms) {
		// An interrupt ends the sleep early and is swallowed, which clears the thread's interrupt
		// flag.
		try {
			Thread.sleep(ms);
		} catch (Exception ignoreme) {}
	}
	
	/** 从 jar 内载入图片，失败时记录日志并返回 null。 */
	public static final Image loadImage(String fileName) {
		Image image = null;
		try {
			image = Image.createImage(fileName);
		} catch (Exception err) {
			Log.log("\u4ece\u6587\u4ef6\u7cfb\u7edf\u8f7d\u5165\u56fe\u7247\u51fa\u9519\uff1a" + fileName);
			err.printStackTrace();
		}
		return image;
	}
	
	
	/** 上取整除法：余数不为 0 时商加 1。 */
	public static final int ceilDiv(int dividend, int divisor) {
		// Meant for positive operands: 7 and 2 give 4. A zero divisor throws ArithmeticException.
		return dividend / divisor + (dividend % divisor == 0? 0: 1);
	}

	/**
	 * 判断矩形 A 与矩形 B 的位置关系。
	 * @param ax 矩形 A 的 X
	 * @param ay 矩形 A 的 Y
	 * @param aw 矩形 A 的宽度
	 * @param ah 矩形 A 的高度
	 * @param bx 矩形 B 的 X
	 * @param by 矩形 B 的 Y
	 * @param bw 矩形 B 的宽度
	 * @param bh 矩形 B 的高度
	 * @return 2 - A 严格位于 B 内；4 - 两者相交；1 - 互不相交
	 */
	public static final int classifyOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		// All comparisons are strict, so rectangles sharing only an edge return 1, and an A
		// touching B's border from inside returns 4.
		if (ax > bx && ay > by && ax + aw < bx + bw && ay + ah < by + bh)
			return 2;
		if (ax < bx + bw && ay < by + bh && ax + aw > bx && ay + ah > by)
			return 4;
		return 1;
	}
	
	/**
	 * 持续请求重绘并服务重绘，至少等待 ms 毫秒后返回。
	 *
	 * @param ms 等待毫秒数
	 */
	public static final void waitWithRepaint(long ms) {
		final long timeStart = System.currentTimeMillis();
		while (System.currentTimeMillis() - timeStart < ms) {
			((Canvas) GameCanvas.getInstance()).repaint();
			((Canvas) GameCanvas.getInstance()).serviceRepaints();
			// The time is checked every 100 ms, so the wait can overrun by up to about 100 ms.
			sleep(100);
		}
	}
	
}
