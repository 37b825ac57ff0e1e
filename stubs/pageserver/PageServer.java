package pageserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the maker's page server, which cannot be had. Runs on the desktop,
 * outside the emulator, and serves files from one folder on 127.0.0.1:
 * <ul>
 * <li>GET any path with {@code ?id=NAME} (the form ScriptUiManager uses:
 * {@code serverUrl + name + ".dat"}) answers the file {@code FOLDER/NAME},
 * e.g. a page script {@code shop.dat} (same XML as the pages in /scriptUI/) or a
 * PNG image {@code banner.dat};</li>
 * <li>GET a path without {@code id} (a page's "$http://..." link) answers the file at
 * that path under FOLDER, query ignored.</li>
 * </ul>
 * Anything else, or a file outside FOLDER, answers 404.
 * <p>
 * Usage: {@code java pageserver.PageServer FOLDER PORT}
 */
public final class PageServer implements HttpHandler
{
	private final File root;

	private PageServer(File root) throws IOException
	{
		this.root = root.getCanonicalFile();
	}

	public static void main(String[] args) throws IOException
	{
		if (args.length != 2)
		{
			System.err.println("usage: java pageserver.PageServer FOLDER PORT");
			System.exit(2);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
		server.createContext("/", new PageServer(new File(args[0])));
		server.start();
		System.out.println("page server: serving " + args[0] + " on http://127.0.0.1:" + args[1] + "/");
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			File file = "GET".equals(exchange.getRequestMethod()) ? resolve(exchange.getRequestURI().getRawPath(), exchange.getRequestURI().getRawQuery()) : null;
			if (file == null)
			{
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		finally
		{
			exchange.close();
		}
	}

	/** The file asked for, or null when it is missing or lies outside the folder. */
	private File resolve(String rawPath, String rawQuery) throws IOException
	{
		String name = null;
		if (rawQuery != null)
		{
			String[] pairs = rawQuery.split("&");
			for (int i = 0; i < pairs.length; i++)
			{
				if (pairs[i].startsWith("id="))
				{
					name = decode(pairs[i].substring(3));
				}
			}
		}
		if (name == null)
		{
			name = decode(rawPath);
		}
		File file = new File(root, name).getCanonicalFile();
		if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile())
		{
			System.out.println("404 " + rawPath + (rawQuery == null ? "" : "?" + rawQuery));
			return null;
		}
		System.out.println("200 " + rawPath + (rawQuery == null ? "" : "?" + rawQuery));
		return file;
	}

	private static String decode(String s) throws UnsupportedEncodingException
	{
		return URLDecoder.decode(s, "UTF-8");
	}
}
