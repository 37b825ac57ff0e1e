/*
 * Fetches a URL by HTTP GET on a background thread. request stops any earlier fetch,
 * percent-encodes the query values and starts a thread that runs run. run stores the body in
 * responseData only if that thread is still the current one. The thread field serves both as the
 * token for the current request and as the pending flag, so stop clears it and a worker that
 * finishes late throws its result away. Callers poll hasPendingRequest and takeResponse, and every
 * change to the shared fields happens under the object's lock.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * 联网代理：在自己的线程里以 HTTP GET 取回一个网址的内容，
 * 取到的数据放在 responseData 中，由调用者轮询取走。
 */
public final class HttpAgent implements Runnable
{
	public byte[] responseData;//取回的数据，失败时为 null

	private int maxBytes;//允许的最大数据长度

	private String url;

	private Thread thread;

	private HttpConnection connection;

	private InputStream input;

	public HttpAgent(int _maxBytes)
	{
		maxBytes = _maxBytes;
	}

	/**
	 * 检查联网配置（不实际连接）：网址是否为可用的 HTTP 地址，null 时检查页面服务器地址
	 */
	public static final boolean testConnection(String address)
	{
		if (address == null)
		{
			address = ScriptUiManager.serverUrl;
		}
		return address != null && address.startsWith("http://") && address.length() > 7;
	}

	/**
	 * 发出请求，立即返回；请求在新线程中完成
	 */
	public final synchronized void request(String address)
	{
		// Clearing thread first means the previous worker finds it is no longer current when it
		// ends, and drops its data.
		stop();
		url = encodeQuery(address);
		responseData = null;
		thread = new Thread(this);
		thread.start();
	}

	public final synchronized boolean hasPendingRequest()
	{
		return thread != null;
	}

	/**
	 * 取走数据
	 */
	public final synchronized byte[] takeResponse()
	{
		byte[] data = responseData;
		responseData = null;
		return data;
	}

	/**
	 * 中止正在进行的请求，之后仍可再次请求
	 */
	public final synchronized void stop()
	{
		thread = null;
		close();
	}

	private synchronized void close()
	{
		try
		{
			if (input != null)
			{
				input.close();
			}
		}
		catch (IOException ex)
		{
		}
		try
		{
			if (connection != null)
			{
				connection.close();
			}
		}
		catch (IOException ex)
		{
		}
		input = null;
		connection = null;
	}

	public final void run()
	{
		Thread current = Thread.currentThread();
		byte[] data = null;
		try
		{
			HttpConnection conn = (HttpConnection) Connector.open(url, Connector.READ, true);
			synchronized (this)
			{
				// stop or a newer request may have run while open was blocked; close would never
				// see this connection, so it is closed here.
				if (thread != current)
				{
					conn.close();
					return;
				}
				connection = conn;
			}
			conn.setRequestMethod(HttpConnection.GET);
			if (conn.getResponseCode() == HttpConnection.HTTP_OK)
			{
				InputStream in = conn.openInputStream();
				synchronized (this)
				{
					input = in;
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int n;
				// The size is checked before each write, so one extra chunk can be read past
				// maxBytes. For example, with maxBytes 1000 and a first read of 1024 bytes, the
				// loop exits on its next pass and the data is refused.
				while ((n = in.read(buffer)) >= 0 && out.size() <= maxBytes)
				{
					out.write(buffer, 0, n);
				}
				if (out.size() <= maxBytes)
				{
					data = out.toByteArray();
				}
				else
				{
					Log.log(new StringBuffer().append("联网数据过长:").append(url).toString());
				}
			}
		}
		catch (IOException ex)
		{
			Log.log(new StringBuffer().append("联网失败:").append(url).toString());
		}
		catch (ClassCastException ex)
		{
			Log.log(new StringBuffer().append("不是HTTP地址:").append(url).toString());
		}
		catch (RuntimeException ex)
		{
			Log.log(new StringBuffer().append("联网失败:").append(url).toString());
		}
		synchronized (this)
		{
			// Only the current worker publishes its data; a stopped or replaced worker leaves the
			// shared state alone.
			if (thread == current)
			{
				responseData = data;
				thread = null;
				close();
			}
		}
	}

	/**
	 * 把网址中各查询参数的值按 UTF-8 进行百分号编码
	 */
	private static String encodeQuery(String address)
	{
		int q = address.indexOf('?');
		if (q < 0)
		{
			return address;
		}
		StringBuffer sb = new StringBuffer(address.substring(0, q + 1));
		String query = address.substring(q + 1);
		int start = 0;
		// The test uses <= so that an empty pair after a final '&' is still visited. For example,
		// "a=1&" ends with start equal to 4, copies an empty pair and keeps the trailing '&'.
		while (start <= query.length())
		{
			int end = query.indexOf('&', start);
			if (end < 0)
			{
				end = query.length();
			}
			String pair = query.substring(start, end);
			int eq = pair.indexOf('=');
			if (eq < 0)
			{
				sb.append(pair);
			}
			else
			{
				sb.append(pair.substring(0, eq + 1));
				String value = pair.substring(eq + 1);
				// Each char becomes UTF-8 bytes chosen by range: one byte below 0x80, two below
				// 0x800, otherwise three. For example, U+00E9 gives %C3%A9.
				for (int i = 0; i < value.length(); i++)
				{
					char ch = value.charAt(i);
					if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || "-_.~".indexOf(ch) >= 0)
					{
						sb.append(ch);
					}
					else if (ch < 0x80)
					{
						appendHex(sb, ch);
					}
					else if (ch < 0x800)
					{
						appendHex(sb, 0xC0 | (ch >> 6));
						appendHex(sb, 0x80 | (ch & 0x3F));
					}
					else
					{
						appendHex(sb, 0xE0 | (ch >> 12));
						appendHex(sb, 0x80 | ((ch >> 6) & 0x3F));
						appendHex(sb, 0x80 | (ch & 0x3F));
					}
				}
			}
			if (end < query.length())
			{
				sb.append('&');
			}
			start = end + 1;
		}
		return sb.toString();
	}

	private static void appendHex(StringBuffer sb, int b)
	{
		sb.append('%');
		// The high nibble is written first, then the low one, as uppercase hex digits.
		sb.append("0123456789ABCDEF".charAt((b >> 4) & 0xF));
		sb.append("0123456789ABCDEF".charAt(b & 0xF));
	}
}
