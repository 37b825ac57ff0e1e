package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 界面组建基类
 */
public abstract class Element
{
	/**
	 * 构造方法
	 * @param container 容器组件
	 */
	public Element(Container container)
	{
        owner = container;
        name = "";
        visible = true;
        showContent = true;
        fullWidth = false;
	}

	public String name;//组件名称

	public boolean visible;//是否被显示,否则被剪切以不被显示

	public boolean showContent;//是否显示内容

	public boolean fullWidth;//是否占满容器宽度

	public boolean focused;//是否获得焦点

	public String fringe;//带边框的背景图

	public boolean decorated;//是否使用指针修饰

	public short cachedWidth;//缓存宽度

	public short cachedHeight;//缓存高度

	public short topY;

	public short rightX;

	public short bottomY;

	public String action;

	/**
	 * 对按键做出响应
	 * @param keyCode int
	 * @return int
	 */
	public abstract int handleKey(int keyCode);

	/**
	 * 获取高度
	 * @return short
	 */
	public abstract short getHeight();

	/**
	 * 获取属性值设定当前属性
	 * @param attr String
	 * @param value String
	 */
	public void setAttribute(String attr, String value)
	{
		if (value.equals(""))
		{
			return;
		}

		if (attr.equals("fringeAttri"))
		{
			fringe = value;
		}
	}

	/**
	 * 绘制组件并设置当前组件的可视性
	 * @param g Graphics
	 * @param x int
	 * @param y int
	 * @return int[]
	 */
	public int[] paint(Graphics g, int x, int y)
	{
		topY = (short) y;

		if (y > owner.viewY + (owner.titleMode == 0 ? Container.font.getHeight() : 0) && y < owner.viewY + owner.viewHeight - getHeight())
		{
			visible = true;

		}
		else
		{
			visible = false;

		}

		return null;
	}

	/**
	 * 本组件的拥有者
	 */
	private final Container owner;
}
