package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * 原型资源管理
 */
public abstract class ResourceCache
{
	/**
	 * 原型资源的Cache
	 */
	public static Hashtable cache = new Hashtable();

	/**
	 * 从索引文件读取变色图片索引表
	 * @param i int
	 */
	public static final void loadIndex(int i)
	{
		DataInputStream stream = null;

		Object ins = new Object();

		stream = new DataInputStream(ins.getClass().getResourceAsStream("/data/index.dat"));

		try
		{
			short count = stream.readShort();

			Asset.indexTable = new short[count][2];

			Asset.paletteIndices = new byte[count];

			for (int n = 0; n < count; n++)
			{
				Asset.indexTable[n][0] = stream.readShort();

				Asset.indexTable[n][1] = stream.readShort();

				Asset.paletteIndices[n] = stream.readByte();
			}

			stream.close();
		}
		catch (Exception e)
		{
			Log.log("变色图片资源索引表读取出错！");

			e.printStackTrace();
		}
	}

	/**
	 * 加载资源，已缓存则直接返回
	 * @param i int
	 * @param flag boolean
	 * @return Asset
	 */
	public static final Asset loadResource(int i, boolean flag)
	{
		int slot = 0;

		Asset pixmap = null;

		pixmap = getCached(i);

		if (pixmap !=  null)
		{
			return pixmap;
		}

		DataInputStream stream = null;

		int fileId = i;

		// 可能需要变色
		if ( (slot = findIndex(i) ) >= 0)
		{
			fileId = Asset.indexTable[slot][1];
		}

		Object ins = new Object();

		InputStream is = ins.getClass().getResourceAsStream("/data/" + fileId + ".dat");

		if (is != null)
		{
			stream = new DataInputStream(is);
		}

		if (stream !=  null)
		{
			try
			{
				Asset res = Asset.readAsset(stream);

				store(i, res);

				stream.close();
			}
			catch (IOException e)
			{
				Log.log("从数据流创建资源时出错：" + i);

				e.printStackTrace();
			}
		   }

		pixmap = getCached(i);

		if (pixmap !=  null)
		{
			return pixmap;
		}

		return null;
	}

	/**
	 * 存入资源
	 * @param i int
	 * @param pixmap Asset
	 */
	private static void store(int i, Asset pixmap)
	{
		// 存入
		pixmap.id = (short) i;

		Integer key = new Integer(i);

		cache.put(key, pixmap);
	}

	/**
	 * 取得存入的资源
	 * @param i int
	 * @return Asset
	 */
	private static Asset getCached(int i)
	{
		Asset res = null;

		Integer key = new Integer(i);

		if (cache.containsKey(key))
		{
			res = (Asset) cache.get(key);

			return res;
		}
		else
		{
			return null;
		}
	}

	/**
	 * 加载图片资源
	 * @param i int
	 * @param flag boolean
	 * @return Frame
	 */
	public static final Frame loadImageResource(int i, boolean flag)
	{
		Asset res;

		if ( (res = loadResource(i, flag) ) !=  null)
		{
			return (Frame) res;
		}
		else
		{
			return null;
		}
	}

	/**
	 * 加载资源并转为Animation
	 * @param i int
	 * @param flag boolean
	 * @return Animation
	 */
	public static final Animation loadDataResource(int i, boolean flag)
	{
		Asset res;
		if ( (res = loadResource(i, flag) ) !=  null)
		{
			return (Animation) res;
		}
		else
		{
			return null;
		}
	}

	/**
	 * 加载资源并转为SceneLayer
	 * @param i int
	 * @param flag boolean
	 * @return SceneLayer
	 */
	public static final SceneLayer loadMapResource(int i, boolean flag)
	{
		Asset res;

		if ( (res = loadResource(i, flag) ) !=  null)
		{
			return (SceneLayer) res;
		}
		else
		{
			return null;
		}
	}

	/**
	 * 加载变色图片资源
	 * @param i int
	 * @return Frame
	 */
	public static final Frame loadImageResource(int i)
	{
		return loadImageResource(i, true);
	}

	/**
	 * 找到变色图片索引表中的资源
	 * @param i int
	 * @return int
	 */
	private static int findIndex(int i)
	{
		if (Asset.indexTable ==  null)
		{
			return -1;
		}

		for (int j = 0; j < Asset.indexTable.length; j++)
		{
			if (i ==  Asset.indexTable[j][0])
			{
				return j;
			}
		}

		return -1;
	}

	/**
	 * 获取图片
	 * @param i int
	 * @return Image
	 */
	public static final Image getImage(int i)
	{
		Frame pixmap = loadImageResource(i);

		int slot = findIndex(i);

		if (pixmap.mode == 1)
		{
			return pixmap.image;
		}

		if (slot < 0)
		{
			slot = 0;
		}

		return pixmap.getImage(Asset.paletteIndices[slot]);
	}

}
