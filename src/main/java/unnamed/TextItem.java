/*
 * Draws a string inside a Container in one of three ways. It scrolls as a marquee when it is the
 * container's selected element and wider than the view. It is drawn as one aligned line when align
 * is 1 or 2. Otherwise it wraps across lines, and "#.N#" marks skip N character widths. Each paint
 * updates rightX and bottomY, caches the height from the line count on the first paint that counts
 * lines, and returns where the next element should start. getHeight therefore stays zero until
 * such a paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 静态文本组件
 */
public final class TextItem extends Element
{
    /**
         * 拥有者
         */
        private final Container parent;
    /**
     * 构造方法
     * @param container 容器
     * @param text 文本内容
     */
    public TextItem(Container container, String text)
    {
        super(container);

        parent = container;

        color = 0xDBC160;

        content = text;
    }

    /**
     * 获得文本宽度，不超过容器宽度
     * @return short
     */
    public final short getTextWidth()
    {
        // Computed once: content length times the width of '宽', capped at viewWidth. For example,
        // 20 characters at 12 pixels is 240, capped to 176 in a 176-wide view. Later content
        // changes do not reset it.
        if (cachedWidth == 0)
        {
        	if (content.length() * Container.font.charWidth('宽') > parent.viewWidth)
        	{
        		cachedWidth = parent.viewWidth;
        	}
        	else
        	{
        		cachedWidth = (short) (content.length() * Container.font.charWidth('宽'));
        	}
        }
        return cachedWidth;
    }

    /**
     * 获得高度
     * @return short
     */
    public final short getHeight()
    {
        return cachedHeight;
    }

    /**
     * 处理按键
     * @param keyCode int
     * @return int
     */
    public final int handleKey(int keyCode)
    {
        return keyCode;
    }

    /**
     * 文本水平对齐方式 0：左对齐 1：居中对齐 2：右对齐
     */
    public byte align;

	public String content;//显示文本

    /**
     * 绘制文本
     * @param g Graphics
     * @param x int
     * @param y int
     * @return int[]
     */
    public final int[] paint(Graphics g, int x, int y)
    {
        super.paint(g, x, y);

        g.setColor(color);

        String s = content;//把需要显示的文本存入新String以备用

        int lineCount = 0;//行数计数器

        if (equals(parent.selected) ) //如果是跑马灯
        {
        	if (Container.font.stringWidth(s) > parent.viewWidth)
        	{
        		// Each paint of the selected item advances the container's shared marqueeOffset by
        		// one pixel. Once the text has fully scrolled, the offset is set to minus
        		// viewWidth so the text re-enters at the right edge; a 300-pixel string restarts
        		// once the offset reaches 300.
        		if (Container.font.stringWidth(s) - parent.marqueeOffset > 0)
        		{
        			parent.marqueeOffset++;
        		}
        		else
        		{
        			//如果滚出屏幕之后等一下再重来
        			parent.marqueeOffset = (short) (0 - parent.viewWidth);
        		}

        		g.drawString(s, parent.viewX - parent.marqueeOffset, y, 0);

        		// The marquee path returns null and skips the height cache, so callers get no next
        		// position from it.
        		return null;
        	}
        }

        if (align == 1 || align == 2) //如果不是多行文本的情况下
        {
            lineCount = 1;

            int newlineIndex = 0;

            // Only text before the first newline is drawn; a newline at index 0 is kept.
            if ( (newlineIndex = (s = stripTabs(s)).indexOf("\n")) > 0) //有且不是在第一个

            {
                s = s.substring(0, newlineIndex);
            }
            //按对齐方式计算起点并绘制文本
            int textX = Container.getLeft(parent) + parent.spacing + (align == 2 ? parent.viewWidth - Container.font.stringWidth(s) : (parent.viewWidth - Container.font.stringWidth(s)) / 2);

            // textX adds the full free width for align 2, or half of it for align 1, to the left
            // edge plus spacing. A 100-pixel string in a 176-wide view is offset by 76 or 38.
            g.drawString(s, textX, y, 0);

            //如果启用了指针修饰则调用当前容器的修饰方法
            if (decorated)
            {
                parent.drawPointer(g, textX, y);
            }

            //记录topY等属性
            topY = (short) y;

            rightX = (short) (textX + Container.font.stringWidth(s));

            bottomY = (short) (y + Container.font.getHeight());

            x = Container.getLeft(parent) + parent.spacing;

            y += Container.font.getHeight() + parent.spacing;
        }
        else //如果是多行文本的情况下
        {
        	if (decorated)
        	{
        		parent.drawPointer(g, x, y);
        	}

        	//如果有剩下的文本，那么进行条件测试看看是否适合现在输出
            while (s.length() > 0)
            {
                lineCount++;

                String line = stripTabs(s);

                int markIndex = line.indexOf("#.");

                // A mark must follow some text here. For "Name#.4#Value" the prefix is "Name" and
                // padChars is 4, so x moves by four '宽' widths plus 10, and "Value" continues into
                // the character loop below.
                if (markIndex > 0)
                {
                	String prefix = line.substring(0, markIndex);
                	//打印标记之前的内容
                	g.drawString(prefix, x, y, 0);

                	//记录topY等属性
                	rightX = (short) (x + Container.font.stringWidth(prefix));

                	bottomY = (short) (y + Container.font.getHeight());

                	String rest = line.substring(markIndex + 1);

                	//标记中给出需要空出的字符数
                	int padChars = Integer.parseInt(rest.substring(1, rest.indexOf("#")));

                	x += Container.font.charWidth('宽') * padChars + 10;

                	s = rest.substring(rest.indexOf("#") + 1);

                	if (s.length() <= 0)
                	{
                		break;
                	}
                }
                else
                {
                	int newlineEnd = line.indexOf("\n") + 1;

                	//截取长度到parent.lineWidth，即到可用宽度
                	int chars = parent.lineWidth - (x - Container.getLeft(parent));

                	// The count assumes every character is as wide as '宽', so narrower text leaves
                	// room that the character loop below fills.
                	chars = chars / Container.font.charWidth('宽');

                	//如果有换行符则先截取到换行符
                	if ((newlineEnd > 0) && (newlineEnd <= chars))
                	{
                		// A newline within reach ends the chunk, including the newline itself.
                		// With room for at least 3 characters, "ab\ncd" gives chars 3, draws "ab",
                		// then continues with "cd" on a new line.
                		chars = newlineEnd;
                	}

                	String part = line.substring(0, line.length() > chars ? chars : line.length());

                	String trimmed = part.substring(0, part.length() - 1 >= 0 ? part.length() - 1 : 0);

                	//如果文本可见
                	if (showContent)
                	{
                		//如果以换行符结尾
                		if (part.endsWith("\n") )
                		{
                			//打印去换行符文本
                			g.drawString(trimmed, x, y, 0);
                		}
                		else
                		{
                			//打印文本
                			g.drawString(part, x, y, 0);
                		}
                	}

                	//记录topY等属性
                	rightX = (short) (x + Container.font.stringWidth(part.endsWith("\n") ? trimmed : part));

                	bottomY = (short) (y + Container.font.getHeight());

                	// A chunk that starts with a newline, in a line that is not just a newline,
                	// only resets x to the left edge; y is not advanced here.
                	if (part.startsWith("\n") && !line.equals("\n"))
                	{
                		x = Container.getLeft(parent) + parent.spacing;

                		s = line.substring(chars);

                		continue;
                	}

                	if (part.endsWith("\n"))
                	{
                		x = Container.getLeft(parent) + parent.spacing;

                		y += Container.font.getHeight() + parent.spacing;

                		s = line.substring(chars);

                		continue;
                	}

                	// x advances past the chunk. If the whole line fit, the loop ends; otherwise
                	// the remainder feeds the character loop.
                	x += Container.font.stringWidth(part);

                	//当前文本已经打印完成
                	if (line.length() <= chars)
                	{
                		break;
                	}

                	//去除当前已经打印的部分
                	s = line.substring(chars);
                }

                //逐字打印本行剩余的文本
                while (x + Container.font.charWidth(s.charAt(0)) < Container.getLeft(parent) + parent.lineWidth)
                {
                	// A newline moves to the next line and counts one more line only when text
                	// follows it. The newline is then dropped without being drawn.
                	if (s.charAt(0) == '\n')
                	{
                		x = Container.getLeft(parent) + parent.spacing;

                		y += Container.font.getHeight() + parent.spacing;

                		if (s.length() > 1)
                		{
                			lineCount++;
                		}
                	}

                	markIndex = s.indexOf("#.");

                	// Here a mark only counts at index 0, so the prefix is empty and only the
                	// padding and the rest apply.
                	if (markIndex == 0)
                	{
                		String prefix = s.substring(0, markIndex);
                		//打印标记之前的内容

                		g.drawString(prefix, x, y, 0);

                		rightX = (short) (x + Container.font.stringWidth(prefix));

                		bottomY = (short) (y + Container.font.getHeight());

                		String rest = s.substring(markIndex + 1);

                		int padChars = Integer.parseInt(rest.substring(1, rest.indexOf("#")));

                		x += Container.font.charWidth('宽') * padChars + 10;

                		s = rest.substring(rest.indexOf("#") + 1);

                		if (s.length() > 0)
                		{
                			continue;
                		}
                	}
                	else
                	{
                		if (s.charAt(0) != '\n')
                		{
                			//打印出来该字符
                			if (showContent)
                			{
                				g.drawChar(s.charAt(0), x, y, 0);
                			}

                			//移动写入点
                			x += Container.font.charWidth(s.charAt(0));

                			rightX = (short) x;

                			bottomY = (short) (y + Container.font.getHeight());
                		}

                		//截去已打印字段
                		if (s.length() > 1)
                		{
                			// Characters are consumed one at a time; after the last one, s becomes
                			// empty and the loop exits.
                			s = s.substring(1);

                			continue;
                		}

                		s = "";
                	}

                	break;
                }

                //如果还有字符没有处理
                if (s.length() > 0)
                {
                    //重置写入点
                	x = Container.getLeft(parent) + parent.spacing;

                	// Text that did not fit starts a new line, unless all that remains is a
                	// newline or a tab followed by a newline.
                	if ( (!s.equals("\t\n")) && (!s.equals("\n")) )
                	{
                		y += Container.font.getHeight() + parent.spacing;
                	}
                }
            }
        }

        //高度存入
        if (cachedHeight == 0 && lineCount > 0)
        {
        	// Height is lines times font height plus spacing, minus one spacing: 3 lines at 16 and
        	// 2 gives 52. It is set once, on the first paint that counts lines.
        	cachedHeight = (short) ( (Container.font.getHeight() + parent.spacing) * lineCount - parent.spacing);
        }

        return new int[] {x, y};
    }

    /**
     * 去除文本里的Tab符号
     * @param s String
     * @return String
     */
    public final String stripTabs(String s)
    {
        int index;

        // Removes every tab: "a\tb\t" becomes "ab".
        while ( (index = s.indexOf("\t")) >= 0)
        {
            if (s.length() > index + 1)
            {
                s = s.substring(0, index) + s.substring(index + 1);
            }
            else
            {
                s = s.substring(0, index);
            }
        }

        return s;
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

        if (attr.equals("color"))
        {
        	// Color is parsed as hex, so "ff0000" gives 0xFF0000.
        	color = Integer.valueOf(value, 16);
        }
        else if (attr.equals("content"))
        {
        	content = value;
        }
        else if (attr.equals("align"))
        {
        	align = (byte) Integer.parseInt(value);
        }
    }

	public int color;//字体颜色
}
