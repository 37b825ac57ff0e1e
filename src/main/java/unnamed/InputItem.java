/*
 * Builds an input box for a Container and draws it as a bar, sized from its length, that wraps
 * across the container's lines under a TextItem label. The constructor parses the length spec,
 * maps the type to an editor mode and creates the editor and label. handleKey opens the editor.
 * paint lays out the bar, refreshes the label and returns where the next element starts. getHeight
 * is only meaningful after paint has set topY and bottomY.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 输入框组件
 */
public final class InputItem
    extends Element
{
	/**
	 * 容器宿主，得到剪切范围等属性
	 */
	private final Container parent;

	/**
	 * 构造方法
	 * @param container 容器
	 * @param _name String
	 * @param _type int
	 * @param len String
	 */
	public InputItem(Container container, String _name, int _type, String len)
	{
		super(container);

		parent = container;

		stacked = true;

		name = _name;

        type = _type;

        if(type == 11)
        {
        	fullWidth = true;
        }

        //如果没有内输入的限制，则设置len为所有内容的长度
        if (len.indexOf(",") < 0)
        {
            length = Integer.parseInt(len);
        }
        //有输入限制之时，设置最大输入的系数
        else
        {
            // After a comma comes maxValue for type 1 and precision for any other type: "8,100"
            // gives length 8 with maxValue 100 for type 1, or length 8 with precision 100 for type
            // 3.
            if (type == 1)
            {
                length = Integer.parseInt(len.substring(0, len.indexOf(",")));

                maxValue = Integer.parseInt(len.substring(len.indexOf(",") + 1));
            }
            else
            {
                length = Integer.parseInt(len.substring(0, len.indexOf(",")));

                precision = Integer.parseInt(len.substring(len.indexOf(",") + 1));
            }
        }

        //按输入类型确定编辑框类型
        int editorType = 0;

        if (type == 0)
        {
        	editorType = 0;
        }
        else if (type == 1)
        {
        	editorType = InputTextBox.NUMERIC;
        }
        else if (type == 2)
        {
        	editorType = InputTextBox.ALPHABET;
        }
        else if (type == 3)
        {
        	editorType = InputTextBox.CHINESE;
        }
        else if (type == 4)
        {
        	editorType = InputTextBox.MailVALIDATION;
        }
        else if (type == 5)
        {
        	editorType = 3;
        }
        else if (type == 6)
        {
        	editorType = 6;
        }
        else if (type == 7)
        {
        	editorType = 5;
        }
        else if (type == 8)
        {
        	editorType = 7;
        }

		// Type codes outside 1 to 8 leave mode 0. Later setAttribute calls change the type and
		// length fields, not this editor.
		editor = new InputTextBox(_name, new char[0], (byte) 0, precision, length, editorType, false);

		label = new TextItem(container, text);
	}

	/**
	 * 获得高
	 * @return short
	 */
	public final short getHeight()
	{
		cachedHeight = (short) (bottomY - topY);

		return cachedHeight;
	}

	/**
	 * 长度
	 */
	public int length;

	/**
	 * 精度
	 */
	public int precision;

	/**
	 * 类型
	 */
	public int type;

	/**
	 * 输入的内容
	 */
	public String text = "按下中键进行输入";

	/**
	 * 组件标签
	 */
	public TextItem label;

	/**
	 * 是否堆叠，是的话直接叠下去，换行回左边,否则允许多个输入框并排
	 */
	public boolean stacked;

	/**
	 * 编辑框
	 */
	public InputTextBox editor;

	/**
	 * 最大值
	 */
	public int maxValue;

	/**
	 * 处理按键
	 * @param keyCode int
	 * @return int
	 */
	public final int handleKey(int keyCode)
	{
		// Only key code 53 opens the editor; every key is returned unchanged.
		if (keyCode == 53)
		{
			editor.show();
		}

		return keyCode;
	}

	/**
	 * 输入框高度
	 */
	private static final int TEXTBOX_HEIGHT = 20;

	/**
	 * 绘制
	 * @param g Graphics
	 * @param x int
	 * @param y int
	 * @return int[]
	 */
	public final int[] paint(Graphics g, int x, int y)
	{
		x += 8;

		// getHeight, called inside super.paint, runs before bottomY is updated below, so the
		// visibility test uses the bottomY from the previous paint.
		super.paint(g, x, y);

		bottomY = (short) (y + TEXTBOX_HEIGHT);

		if (length * Container.font.charWidth('宽') <= parent.viewWidth - 10)
		{
			Container.font.charWidth('宽');
		}

		// Bar width in pixels: length 10 with a 12-pixel '宽' gives 120.
		int h = length * Container.font.charWidth('宽');

		//可见则打印输入框
		if (showContent)
		{
			int baseX = x, baseY = y;

			while (h > 0)
			{
				// If the rest exceeds the space left on this line, fill that space and wrap: 120
				// needed with 80 left draws 80 here and 40 on the next line.
				if (h > parent.lineWidth - (baseX - Container.getLeft(parent)) )
				{
					if (focused)
					{
						g.setColor(0, 200, 0);
					}
					else
					{
						g.setColor(128, 128, 128);
					}
					g.fillRect(baseX, baseY, parent.lineWidth - (baseX - Container.getLeft(parent)) - 1, Container.font.getHeight() + parent.spacing);

					g.setColor(200, 200, 200);
					g.drawRect(baseX, baseY, parent.lineWidth - (baseX - Container.getLeft(parent)) - 1, Container.font.getHeight() + parent.spacing);

					h -= parent.lineWidth - (baseX - Container.getLeft(parent));

					baseX = Container.getLeft(parent) + parent.spacing;

					baseY += Container.font.getHeight() + parent.spacing;
				}
				else
				{
					if (focused)
					{
						g.setColor(0, 200, 0);
					}
					else
					{
						g.setColor(128, 128, 128);
					}
					g.fillRect(baseX, baseY, h - 1, TEXTBOX_HEIGHT);

					g.setColor(200, 200, 200);
					g.drawRect(baseX, baseY, h - 1, TEXTBOX_HEIGHT);
					baseX += h;

					h = 0;
				}
			}

			//记录属性
			rightX = (short) baseX;

			bottomY = (short) (baseY + TEXTBOX_HEIGHT);

			if (decorated)
			{
				parent.drawPointer(g, x, y);
			}
			//打印填充内容
			if (editor.errorMessage != null || editor.getText().length() <= 0)
			{
				// On an editor error or empty input the label turns gray and keeps its previous
				// text, which is initially the placeholder.
				label.color = 0x969696;
			}
			else
			{
				String s = editor.getText();
				// For type 1 with a positive maxValue, a larger entry is shown as maxValue, e.g.
				// "250" shows "100"; the editor keeps what was typed.
				if (type == 1 && maxValue > 0 && Integer.parseInt(s) > maxValue)
				{
					text = new StringBuffer().append("").append(maxValue).toString();;
				}
				else
				{
					text = editor.getText();
				}
				label.color = 0xffffff;
			}

			label.content = text;

			label.paint(g, x + parent.spacing, y);
		}

		int[] next =
			{
			0, 0};

		// When stacked, the next element starts at the container's left edge below the box.
		// Otherwise it starts 8 pixels right of the box, on the row of the box's last segment.
		if (stacked)
		{
			next[0] = Container.getLeft(parent) + parent.spacing;

			next[1] = bottomY + parent.spacing;
		}
		else
		{
			next[0] = rightX + 8;

			next[1] = bottomY - TEXTBOX_HEIGHT;
		}

		return next;
	}

	/**
	 * 获取属性值设定当前属性
	 * @param attr String
	 * @param value String
	 */
	public final void setAttribute(String attr, String value)
	{
		super.setAttribute(attr, value);

		if (value.equals(""))
		{
			return;
		}

		if (attr.equals("type"))
		{
			type = Integer.parseInt(value);
		}
		else if (attr.equals("len"))
		{
			length = Integer.parseInt(value);
		}
		else if (attr.equals("text"))
		{
			text = value;
		}
	}
}
