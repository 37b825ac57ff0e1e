package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 可寻址、可更新、可绘制的游戏实体。
 */
public interface Entity {

	/** 返回实体编号 */
	short getId();

	/** 返回实体种类 */
	byte getKind();

	/** 更新实体状态 */
	void update();

	/** 将实体绘制到指定坐标 */
	void draw(Graphics g, int x, int y);
}
