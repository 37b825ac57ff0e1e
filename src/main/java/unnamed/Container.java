/*
 * Parses a small XML page script into an ordered list of text, link and input elements, lays them
 * out line by line when painted, and turns key presses into focus moves, scrolling or link
 * activation. load builds the page: a page tag sets geometry and style, and each text, link or
 * input tag appends an element, with the first link or input taking focus. paint both draws and
 * measures: it stores contentHeight and adjusts scrollOffset so a newly selected element is
 * visible, and handleKey reads that contentHeight to clamp scrolling. Activating a link merges
 * page parameters, link parameters and input texts into one table and hands it to ScriptUiManager,
 * together with a stack operation chosen by the link's kind.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 脚本界面的页面容器：按顺序排放文本、链接和输入框，由 ScriptUiManager 压栈显示。
 * 页面脚本为 XML：
 * &lt;page type= titleMode= title= style= spacing= align= persistent=&gt;
 * &lt;text content= color= align= fringeAttri=/&gt;
 * &lt;link content= color= focusColor= align= action= kind=/&gt;
 * &lt;input name= type= len= text=/&gt; &lt;/page&gt;
 */
public final class Container
{
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	public int viewX;

	public int viewY;

	public short viewWidth;

	public int viewHeight;

	public int lineWidth;//可用行宽

	public int spacing;//行距与边距

	public short marqueeOffset;//跑马灯偏移

	public Element selected;//当前选中的组件

	private Element shown;//已滚动到可见处的选中组件

	public int titleMode;//0：顶部留出标题栏

	public int style;//0：黑底 1：带边框的面板

	public int scrollOffset;

	public byte align;//0：内容垂直居中 1：靠上

	public String name;

	public String title;

	public byte type;//1：右软键不关闭

	public byte persistent;//1：清栈时保留

	private Vector items = new Vector();

	private Hashtable links = new Hashtable();//链接组件 -> {颜色, 选中颜色, 方式}

	private Hashtable linkParams = new Hashtable();//链接组件 -> 参数

	private Hashtable params;//页面参数，随链接一并提交

	private int contentHeight;

	public Container(int x, int y, int w, int h, byte _type, int _titleMode)
	{
		viewX = x;
		viewY = y;
		viewWidth = (short) w;
		viewHeight = h;
		type = _type;
		titleMode = _titleMode;
		name = "";
		// spacing is still 0 here because load only assigns it after construction; paint
		// recomputes lineWidth each frame with the current spacing.
		lineWidth = viewWidth - 8 - spacing;
	}

	/**
	 * The left edge of content, 4 pixels inside the view; paint adds spacing to this for every
	 * line start.
	 */
	public static final int getLeft(Container container)
	{
		return container.viewX + 4;
	}

	/**
	 * 添加一段文本
	 */
	public final void addItem(int index, int color, int _align, String content, String fringe)
	{
		// Text items are never put into links, so isSelectable rejects them and focus always skips
		// over them; index must lie within 0..size or Vector throws.
		TextItem item = new TextItem(this, content);
		item.color = color;
		item.align = (byte) _align;
		item.setAttribute("fringeAttri", fringe);
		items.insertElementAt(item, index);
	}

	/**
	 * 添加一个链接，kind 1：打开页面 2：替换本页 3：返回上一页 4：关闭全部页面；
	 * action 为页面名、"#命令" 或 "$网址"，为空则只关闭本页
	 */
	public final void addButton(int index, int color, int focusColor, int kind, int _align, String label, String action, Hashtable linkParam)
	{
		TextItem item = new TextItem(this, label);
		item.color = color;
		item.align = (byte) _align;
		item.action = action;
		// This {normal color, focus color, kind} array is shared state: paint reads slots 0 and 1
		// each frame to recolor the link, activate reads slot 2, and load overwrites slots 0 and 1
		// after applying the tag's attributes.
		links.put(item, new int[] {color, focusColor, kind});
		if (linkParam != null)
		{
			linkParams.put(item, linkParam);
		}
		items.insertElementAt(item, index);
		// Only the first selectable element added gets focus; later ones wait for navigation.
		if (selected == null)
		{
			select(item);
		}
	}

	private void addInput(InputItem item)
	{
		items.addElement(item);
		if (selected == null)
		{
			select(item);
		}
	}

	private boolean isSelectable(Element e)
	{
		return links.containsKey(e) || e instanceof InputItem;
	}

	/**
	 * The previous element's flags are cleared first so at most one element is drawn focused; the
	 * marquee offset restarts at 0 for the new selection.
	 */
	private void select(Element e)
	{
		if (selected != null)
		{
			selected.focused = false;
			selected.decorated = false;
		}
		selected = e;
		selected.focused = true;
		selected.decorated = true;
		marqueeOffset = 0;
	}

	/**
	 * 在指定位置绘制选择指针
	 */
	public final void drawPointer(Graphics g, int x, int y)
	{
		int h = font.getHeight();
		g.setColor(0xFFFFFF);
		g.fillTriangle(x - 8, y + 3, x - 8, y + h - 3, x - 3, y + h / 2);
	}

	public final int handleKey(int keyCode)
	{
		// Six codes navigate: -1, 50 and 116 step to earlier items, while -2, 56 and 98 step to
		// later ones.
		if (keyCode == -1 || keyCode == 50 || keyCode == 116 || keyCode == -2 || keyCode == 56 || keyCode == 98)
		{
			int step = (keyCode == -1 || keyCode == 50 || keyCode == 116) ? -1 : 1;
			// With nothing selected i starts at -1, so a forward step scans from index 0 while a
			// backward step finds nothing and falls through to scrolling.
			int i = selected == null ? -1 : items.indexOf(selected);
			for (i += step; i >= 0 && i < items.size(); i += step)
			{
				Element e = (Element) items.elementAt(i);
				if (isSelectable(e))
				{
					select(e);
					return keyCode;
				}
			}
			// No selectable element lies in that direction, so the view scrolls one line instead;
			// max is the content height minus the visible area under the title, e.g. contentHeight
			// 300, viewY 0, viewHeight 240 and a 20-pixel title give max 80. Clamping to 0 after
			// max means short content, where max is negative, ends at 0.
			int max = contentHeight - (viewY + viewHeight - getTop());
			scrollOffset += step * (font.getHeight() + spacing);
			if (scrollOffset > max)
			{
				scrollOffset = max;
			}
			if (scrollOffset < 0)
			{
				scrollOffset = 0;
			}
			return keyCode;
		}
		if (selected == null)
		{
			return keyCode;
		}
		// Any of the three confirm codes reaches an input as 53, so the input sees a single code
		// for all of them.
		if (keyCode == -5 || keyCode == 53 || keyCode == 103)
		{
			if (selected instanceof InputItem)
			{
				return selected.handleKey(53);
			}
			if (links.containsKey(selected))
			{
				activate(selected);
				return keyCode;
			}
		}
		// Other keys go to the selected element's own handler, and its return value becomes this
		// method's result.
		return selected.handleKey(keyCode);
	}

	private void activate(Element link)
	{
		int kind = ((int[]) links.get(link))[2];
		String action = link.action == null ? "" : link.action;

		//提交的参数：页面参数、链接参数和各输入框的内容
		Hashtable values = new Hashtable();
		Enumeration en;
		if (params != null)
		{
			for (en = params.keys(); en.hasMoreElements();)
			{
				Object key = en.nextElement();
				values.put(key, params.get(key));
			}
		}
		Hashtable linkParam = (Hashtable) linkParams.get(link);
		if (linkParam != null)
		{
			for (en = linkParam.keys(); en.hasMoreElements();)
			{
				Object key = en.nextElement();
				values.put(key, linkParam.get(key));
			}
		}
		for (int i = 0; i < items.size(); i++)
		{
			if (items.elementAt(i) instanceof InputItem)
			{
				InputItem input = (InputItem) items.elementAt(i);
				// An input with no text contributes no key at all rather than an empty value.
				if (input.text != null)
				{
					values.put(input.name, input.text);
				}
			}
		}

		ScriptUiManager manager = ScriptUiManager.getInstance();
		// Kind 4 clears the stack; kinds 2 and 3, or any link with an empty action, pop this page
		// first; kind 1 with an action keeps this page underneath. A non-empty action is then
		// loaded with the merged values, so e.g. kind 3 with action "menu" pops this page and then
		// loads "menu".
		if (kind == 4)
		{
			manager.clearStack(true, false);
		}
		else if (kind == 2 || kind == 3 || action.length() == 0)
		{
			manager.popPage();
		}
		if (action.length() > 0)
		{
			manager.loadPage(action, values, true);
		}
	}

	private int getTop()
	{
		// Content begins one font height lower when titleMode 0 reserves the title row.
		return viewY + (titleMode == 0 ? font.getHeight() : 0);
	}

	public final void paint(Graphics g)
	{
		g.setFont(font);
		g.setClip(viewX, viewY, viewWidth, viewHeight);
		if (style == 1)
		{
			g.setColor(0x20160C);
			g.fillRect(viewX, viewY, viewWidth, viewHeight);
			g.setColor(0xDBC160);
			g.drawRect(viewX + 1, viewY + 1, viewWidth - 3, viewHeight - 3);
		}
		else
		{
			g.setColor(0);
			g.fillRect(viewX, viewY, viewWidth, viewHeight);
		}
		if (titleMode == 0 && title != null)
		{
			g.setColor(0xFFFFFF);
			g.drawString(title, viewX + viewWidth / 2, viewY + 2, Graphics.TOP | Graphics.HCENTER);
		}

		int top = getTop();
		int bottom = viewY + viewHeight - 2;
		// Recomputed here so that a spacing set after construction takes effect.
		lineWidth = viewWidth - 8 - spacing;
		int x = getLeft(this) + spacing;
		int y = top + spacing - scrollOffset;
		// Centering uses contentHeight from the previous paint, because this pass has not measured
		// yet; e.g. an area 200 high holding 120 of content shifts y down by 40.
		if (align == 0 && contentHeight < bottom - top)
		{
			y += (bottom - top - contentHeight) / 2;
		}
		int startY = y;
		// The clip narrows to the content area so scrolled items cannot draw over the title or the
		// bottom 2 pixels.
		g.setClip(viewX, top, viewWidth, bottom - top);

		for (int i = 0; i < items.size(); i++)
		{
			Element e = (Element) items.elementAt(i);
			if (e.fringe != null)
			{
				Image image = ScriptUiManager.getImage(e.fringe);
				if (image != null)
				{
					g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
			// Links are recolored every frame from their shared array: the focus color for the
			// selected link, the normal color otherwise.
			int[] colors = (int[]) links.get(e);
			if (colors != null)
			{
				((TextItem) e).color = e == selected ? colors[1] : colors[0];
			}
			// An element returns the next pen position, or null when it ends its line, in which
			// case the next element starts a new line at the left edge.
			int[] next = e.paint(g, x, y);
			if (next == null)
			{
				x = getLeft(this) + spacing;
				y += font.getHeight() + spacing;
			}
			else
			{
				x = next[0];
				y = next[1];
			}
		}
		// If the last element left the pen mid-line, that line still counts towards the content
		// height.
		if (x > getLeft(this) + spacing)
		{
			y += font.getHeight() + spacing;
		}
		// Measured from startY, so the scroll and centering offsets do not count towards the
		// height.
		contentHeight = y - startY;

		//让新选中的组件保持可见
		if (selected != null && selected != shown)
		{
			shown = selected;
			if (selected.bottomY > bottom)
			{
				scrollOffset += selected.bottomY - bottom;
			}
			else if (selected.topY < top)
			{
				scrollOffset -= top - selected.topY;
			}
		}
		// Resets the clip to the whole 320x240 screen for whatever is drawn next.
		g.setClip(0, 0, 320, 240);
	}

	/**
	 * 从 XML 页面脚本读出一个页面，流为空或脚本有误时返回 null
	 */
	public static final Container load(InputStream in, Hashtable params, String name)
	{
		if (in == null)
		{
			return null;
		}
		Container con = null;
		try
		{
			// The whole stream is read into one string before scanning starts.
			EncodingReader reader = new EncodingReader(in);
			StringBuffer sb = new StringBuffer();
			int c;
			while ((c = reader.read()) >= 0)
			{
				sb.append((char) c);
			}
			reader.close();
			String xml = sb.toString();

			int pos = 0;
			// Each '<' opens a comment, a declaration, a closing tag or an element; text between
			// tags is ignored.
			while ((pos = xml.indexOf('<', pos)) >= 0)
			{
				pos++;
				if (xml.startsWith("!--", pos))
				{
					pos = xml.indexOf("-->", pos) + 3;
					// An unterminated comment makes indexOf return -1, so pos becomes 2 and the
					// page is rejected.
					if (pos < 3)
					{
						return null;
					}
					continue;
				}
				// Closing tags are skipped like declarations, so nesting is not tracked and tags
				// after </page> still add to the same container.
				if (xml.charAt(pos) == '?' || xml.charAt(pos) == '!' || xml.charAt(pos) == '/')
				{
					pos = xml.indexOf('>', pos) + 1;
					if (pos == 0)
					{
						return null;
					}
					continue;
				}

				//标签名
				int start = pos;
				// A tag that runs past the end makes charAt throw, and the catch below turns that
				// into a null result.
				while (" \t\r\n/>".indexOf(xml.charAt(pos)) < 0)
				{
					pos++;
				}
				String tag = xml.substring(start, pos);

				//属性
				Hashtable attrs = new Hashtable();
				while (true)
				{
					while (" \t\r\n".indexOf(xml.charAt(pos)) >= 0)
					{
						pos++;
					}
					if (xml.charAt(pos) == '/' || xml.charAt(pos) == '>')
					{
						break;
					}
					// A value lies between two of whichever quote character opens it, and a
					// repeated attribute name overwrites the earlier value.
					int eq = xml.indexOf('=', pos);
					String key = xml.substring(pos, eq).trim();
					pos = eq + 1;
					while (" \t\r\n".indexOf(xml.charAt(pos)) >= 0)
					{
						pos++;
					}
					char quote = xml.charAt(pos);
					int close = xml.indexOf(quote, pos + 1);
					attrs.put(key, decode(xml.substring(pos + 1, close)));
					pos = close + 1;
				}
				// Skipping to '>' also consumes the '/' of a self-closing tag.
				pos = xml.indexOf('>', pos) + 1;
				if (pos == 0)
				{
					return null;
				}

				// A second page tag builds a new container, so elements read before it are
				// dropped.
				if (tag.equals("page"))
				{
					con = new Container(getInt(attrs, "x", 0), getInt(attrs, "y", 0), getInt(attrs, "w", 320), getInt(attrs, "h", 240), (byte) getInt(attrs, "type", 0), getInt(attrs, "titleMode", 0));
					con.style = getInt(attrs, "style", 1);
					con.spacing = getInt(attrs, "spacing", 2);
					con.align = (byte) getInt(attrs, "align", 0);
					con.persistent = (byte) getInt(attrs, "persistent", 0);
					con.title = (String) attrs.get("title");
					continue;
				}
				// Elements that appear before any page tag get a default full-screen container.
				if (con == null)
				{
					con = new Container(0, 0, 320, 240, (byte) 0, 0);
					con.style = 1;
					con.spacing = 2;
				}
				Element e;
				if (tag.equals("text"))
				{
					// Text and link items start empty with default colors; the tag's attributes,
					// passed to setAttribute below, then supply their content.
					con.addItem(con.items.size(), 0xDBC160, 0, "", "");
					e = (Element) con.items.lastElement();
				}
				else if (tag.equals("link"))
				{
					// Script links are created without link parameters, so only page parameters
					// and input texts reach activate.
					con.addButton(con.items.size(), 0xE3F60C, 0xF68A0C, getInt(attrs, "kind", 1), 1, "", (String) attrs.get("action"), null);
					e = (Element) con.items.lastElement();
				}
				else if (tag.equals("input"))
				{
					e = new InputItem(con, (String) attrs.get("name"), getInt(attrs, "type", 0), (String) attrs.get("len"));
					// These three are consumed by the constructor and removed so setAttribute does
					// not receive them again.
					attrs.remove("name");
					attrs.remove("type");
					attrs.remove("len");
					con.addInput((InputItem) e);
				}
				else
				{
					// Unknown tags are skipped after their attributes have been read.
					continue;
				}
				for (Enumeration en = attrs.keys(); en.hasMoreElements();)
				{
					String key = (String) en.nextElement();
					e.setAttribute(key, (String) attrs.get(key));
				}
				int[] colors = (int[]) con.links.get(e);
				if (colors != null)
				{
					// Slot 0 takes whatever color the link ended with after setAttribute, and
					// focusColor is read as hex, e.g. "FF0000" gives 0xFF0000; without that
					// attribute the default focus color stays.
					colors[0] = ((TextItem) e).color;
					colors[1] = getInt(attrs, "focusColor", colors[1], 16);
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure, including a NumberFormatException from a bad number, is logged with the
			// page name and yields null.
			Log.log(new StringBuffer().append("UI脚本解析失败:").append(name).toString());
			ex.printStackTrace();
			return null;
		}
		if (con != null)
		{
			// Name and params are set only after a successful parse; params is kept as the
			// caller's table.
			con.name = name == null ? "" : name;
			con.params = params;
		}
		return con;
	}

	private static int getInt(Hashtable attrs, String key, int def)
	{
		return getInt(attrs, key, def, 10);
	}

	private static int getInt(Hashtable attrs, String key, int def, int radix)
	{
		String value = (String) attrs.get(key);
		// A missing or empty value gives def; any other non-numeric text throws, which load turns
		// into a null page.
		if (value == null || value.length() == 0)
		{
			return def;
		}
		return Integer.parseInt(value, radix);
	}

	/**
	 * 还原属性值中的字符引用
	 */
	private static String decode(String s)
	{
		// The five predefined XML entities and decimal or hex character references are replaced,
		// e.g. "a&amp;b" becomes "a&b" and "&#x41;" becomes "A"; an unknown name is kept as
		// written, and an '&' with no later ';' is copied unchanged.
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < s.length())
		{
			char ch = s.charAt(i);
			int end = s.indexOf(';', i);
			if (ch != '&' || end < 0)
			{
				sb.append(ch);
				i++;
				continue;
			}
			String ref = s.substring(i + 1, end);
			if (ref.equals("lt"))
			{
				sb.append('<');
			}
			else if (ref.equals("gt"))
			{
				sb.append('>');
			}
			else if (ref.equals("amp"))
			{
				sb.append('&');
			}
			else if (ref.equals("quot"))
			{
				sb.append('"');
			}
			else if (ref.equals("apos"))
			{
				sb.append('\'');
			}
			else if (ref.startsWith("#x"))
			{
				sb.append((char) Integer.parseInt(ref.substring(2), 16));
			}
			else if (ref.startsWith("#"))
			{
				sb.append((char) Integer.parseInt(ref.substring(1)));
			}
			else
			{
				sb.append('&').append(ref).append(';');
			}
			i = end + 1;
		}
		return sb.toString();
	}
}
