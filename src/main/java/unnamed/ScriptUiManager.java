/*
 * Singleton that keeps a stack of script UI pages (Container objects) and a name-keyed cache of
 * loaded pages, sending keys and painting only to the top page. Names are resolved on demand: a
 * "#" or "$" prefix makes a GameCanvas command, others load from /scriptUI/ resources or else are
 * downloaded from serverUrl, with "nopage" as the fallback. Every pop clears the page cache, so
 * later loads resolve again. getImage runs a similar lookup chain for images with a shared cache
 * and a per-name failure counter.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 10 fields +--------------------------------------+
public final class ScriptUiManager
{
    // instance and ints
    private static ScriptUiManager instance = null;
    public static int initialCapacity = 10;
    /**
     * Failure count at which getImage stops trying a name and returns null at once.
     */
    public static int failureLimit = 2;

    // objects
    public static String serverUrl = "http://203.0.113.1:8082/SourceServer/SourceManager?id=";
    public Hashtable pages = new Hashtable(initialCapacity);
    public static Hashtable imageCache = new Hashtable(initialCapacity);
    /**
     * Maps a name to a Byte count of failed getImage lookups; a success removes the entry.
     */
    public static Hashtable imageFailures = new Hashtable();
    /**
     * Pages in display order; the last element is the visible top.
     */
    public Vector screenStack = new Vector();
	
    // booleans
    public boolean overlayShown = false;
	
    // longs
    public static long animationTick;

    // constructor --------------------------------------------------------
    private ScriptUiManager() 
    {
    }

    /**
     * Creates the instance lazily; the tick is reset only on that first call.
     */
    public static final ScriptUiManager getInstance() 
    {
        if (instance == null) {
            instance = new ScriptUiManager();
            resetTick();
        }
        return instance;
    }
    /**
     * Returns 0 when a page or the overlay consumed the key, else the key for the caller. Key -7
     * closes the top page after it has handled the key, unless that page has type 1; the top is
     * read again after handling.
     */
    public final int handleKey(int keyCode) 
    {
        if (screenStack.size() > 0) {
            ((Container)screenStack.elementAt(screenStack.size() - 1)).handleKey(keyCode);
            if (keyCode == -7 && ((Container)screenStack.elementAt(screenStack.size() - 1)).type != 1)
                popPage();
            return 0;
        }
        if (overlayShown) {
            return 0;
        }
        return keyCode;
    }
    public final boolean isIdle() 
    {
        if (overlayShown)
            return false;
        if (screenStack.size() > 0) {
            screenStack.elementAt(screenStack.size() - 1);
	   
            return false;
        }
        return true;
    }

    public final void paint(Graphics g) 
    {
        if (screenStack.size() == 0) {
            if (overlayShown)
                paintOverlay(g);
            return;
        }
        g.setClip(0, 0, 320, 240);
        ((Container)screenStack.elementAt(screenStack.size() - 1)).paint(g);
        paintOverlay(g);
    }
    private void paintOverlay(Graphics g) 
    {
        if (!overlayShown)
            return;
        drawLoadingDots(g, 80, 40);
    }

    public static final void resetTick() 
    {
        animationTick = 0;
    }
    // Draws a row of nine dots and highlights the one for the current tick.
    public static final void drawLoadingDots(Graphics g, int x, int y) 
    {
        animationTick += 1;
        // The highlight moves one dot every two calls: tick 5 gives 5 / 2 % 9 = 2, the third dot.
        int lit = (int)((animationTick / 2) % 9);
        int dot = 0;
        int dotSize = 4;
        int dotCount = 9;
        int dotSpacing = 10;

        // Shifting x by -40 puts the nine dot centres at x - 40 through x + 40, ten pixels apart;
        // y moves up by 2.
        x += -42 + dotSize / 2;
        y += -dotSize / 2;
        g.setColor(8318195);
        // The 7 by 7 highlight is filled first so the lit dot is painted over it.
        g.fillRect(x + lit * dotSpacing - 3, y - 3, 7, 7);
        g.setColor(16245229);
        dot = 0;

		while (dot < dotCount)
		{
			g.fillRect(x + dot * dotSpacing - dotSize / 2, y - dotSize / 2, dotSize, dotSize);
			dot++;
		}
    }
    /**
     * With push false the page is only resolved and cached, not shown.
     */
    public final void pushPage(String pageName, boolean push)
    {
        loadPage(pageName, null, push);
    }

    public final void loadPage(String pageName, Hashtable params, boolean push) 
    {
        if (!pages.containsKey(pageName))
            if (!resolvePage(pageName, params, push))
                return;

        // Command names resolve without caching anything, so get returns null and nothing is
        // pushed.
        Container container = (Container)pages.get(pageName);
        if (container != null)
            addPage(container, push);
    }
    public final void addPage(Container page, boolean push) 
    {
        if (push)
            screenStack.addElement(page);
    }
    public final void popWaitPage() 
    {
        // Removes the top only if it is named wait; the overlay flag is cleared either way.
        if ((screenStack.size() > 0) && (((Container)screenStack.elementAt(screenStack.size() - 1)).name.equals("wait")))
            screenStack.removeElementAt(screenStack.size() - 1);
        overlayShown = false;
    }

    public final void replacePage(String pageName, Hashtable params) 
    {
        // The current top is popped first, which also empties the cache; the new page is then
        // always pushed.
        popPage();
        if (!pages.containsKey(pageName))
            if (!resolvePage(pageName, params, true))
                return;
        Container container = (Container)pages.get(pageName);
        if (container != null)
            addPage(container, true);
    }

    public final void openPage(String pageName, Hashtable params) 
    {
        clearStack(true, false);
        replacePage(pageName, params);
    }

    public final void clearStack(boolean includeType1, boolean includePersistent) 
    {
        if (screenStack == null)
            return;
        // Walks down from the top so removing by index never shifts an element not yet visited.
        // openPage passes true, false, so only pages with persistent 1 survive.
        for (int i = screenStack.size() - 1; i >= 0; i--) {
            Container container = (Container)screenStack.elementAt(i);
            if ((includePersistent) || (container.persistent != 1))
                if ((includeType1) || (container.type != 1))
                    screenStack.removeElementAt(i);
        }
        pages.clear();
    }

    public final void popPage() 
    {
        if (screenStack.size() > 0) {
            screenStack.removeElementAt(screenStack.size() - 1);
        }
        pages.clear();
    }
    private boolean resolvePage(String pageName, Hashtable params, boolean push) 
    {
        InputStream resourceStream;
        Container container;
        long startTime;

        // names starting with "#" or "$" are handed to GameCanvas
        if (pageName.startsWith("#")) {
            // "#" is stripped before handleCommand, while dispatchCommand gets the full "$" name;
            // true counts as resolved.
            if (GameCanvas.handleCommand(pageName.substring(1), params))
                return true;
            overlayShown = false;
            // A failed command falls back to nopage with the same push flag.
            loadPage("nopage", null, push);
            return false;
        }
        if (pageName.startsWith("$")) {
            if (GameCanvas.dispatchCommand(pageName, params))
                return true;
            overlayShown = false;
            loadPage("nopage", null, push);
            return false;
        }
			
        resourceStream = new Object().getClass().getResourceAsStream(new StringBuffer().append("/scriptUI/").append(pageName).append(".xml").toString());
        container = Container.load(resourceStream, params, pageName);
        // A null Container clears the stream so the download path below runs.
        if (container == null)
            resourceStream = null;

        // not available locally: download the page script from the server
        if (resourceStream == null) {
            try
			{
                HttpAgent agent = new HttpAgent(10240);
                agent.request(new StringBuffer().append(serverUrl).append(pageName).append(".dat").toString());
				startTime = System.currentTimeMillis();
				// Polls every 100 ms and stops waiting after 10 seconds; takeResponse is still
				// called after a timeout, and a null result leaves container null.
				while (agent.hasPendingRequest()) 
				{
					if (System.currentTimeMillis() - startTime > 10000L) {
						Log.log(new StringBuffer().append("下载UI脚本超时:").append(pageName).toString());
						break;
					}
					GameUtils.waitWithRepaint(100L);
				}
				byte[] data = null;
				data = agent.takeResponse();
				if (data != null) {
					DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data));
					// Downloaded pages are loaded with a null name.
					container = Container.load(dataStream, params, null);
				}
				agent.stop();
            }
            catch (Exception ex) {
                Log.log(new StringBuffer().append("下载UI脚本异常:").append(pageName).toString());
                ex.printStackTrace();
            }
            overlayShown = false;
        }
        if (container != null) {
            pages.put(pageName, container);
            return true;
        }
        overlayShown = false;
        // A missing nopage would otherwise call loadPage for itself again and again.
        if (!pageName.equals("nopage"))
            loadPage("nopage", null, push);
        return false;
    }
    public static final Image getImage(String imageName) {
        Byte failCount = null;
        Image image = null;
        try {
            getInstance();

            // images that already failed failureLimit times are not retried
            failCount = (Byte)imageFailures.get(imageName);
            // This early return skips the counter update below, so the count stays at the limit.
            // Example: after two failed calls, the third returns null without any lookup.
            if ((failCount != null) && (failCount.byteValue() >= failureLimit))
                return null;

            image = (Image)imageCache.get(imageName);
            Asset asset;
            // Order: cache, then "res" plus a number via ResourceCache when that asset is a Frame,
            // then /resbig/name.png, then download for names not starting with res. Non-digits
            // after res make parseInt throw; the outer catch logs it and it counts as a failure.
            if ((image == null) && (imageName.startsWith("res")) && (imageName.length() > 3)) {
                String resourceId = imageName.substring(3);
                asset = ResourceCache.loadResource(Integer.parseInt(resourceId), false);
                if ((asset != null) && ((asset instanceof Frame)))
                    image = ResourceCache.getImage(Integer.parseInt(resourceId));
            }

            if (image == null)
                try {
                    image = Image.createImage(new StringBuffer().append("/resbig/").append(imageName).append(".png").toString());
                }
                catch (Exception ex)
                {
                }
            if ((image == null) && (!imageName.startsWith("res"))) {
                try
				{
					long startTime;

                    HttpAgent agent = new HttpAgent(10240);
                    agent.request(new StringBuffer().append(ScriptUiManager.serverUrl).append(imageName).append(".dat").toString());
					startTime = System.currentTimeMillis();
					while (agent.hasPendingRequest()) {
						if (System.currentTimeMillis() - startTime > 10000L) {
							Log.log(new StringBuffer().append("下载UI图片超时:").append(imageName).toString());
							break;
						}
						GameUtils.sleep(100L);
					}
					byte[] data = null;
					data = agent.takeResponse();
					if (data != null) {
						DataInputStream dataStream = new DataInputStream(new ByteArrayInputStream(data));
						image = Image.createImage(dataStream);
						dataStream.close();
					}
					agent.stop();
                } catch (Exception ex) 
				{
                    Log.log(new StringBuffer().append("下载UI图片异常:").append(imageName).toString());
                    ex.printStackTrace();
                }
            }
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
			Log.log(new StringBuffer().append("Script UI get png failed:").append(imageName).toString());
		} 
        if (image == null) {
            failCount = (Byte)imageFailures.get(imageName);
            // Any null result, whether from a miss or a caught exception, adds one to the name's
            // failure count.
            if (failCount == null)
                imageFailures.put(imageName, new Byte((byte)1));
            else {
                imageFailures.put(imageName, new Byte((byte)(failCount.byteValue() + 1)));
            }
        } else {
            imageFailures.remove(imageName);
            // Hashtable.contains searches values, so the put is skipped only when this same Image
            // is already stored.
            if (!imageCache.contains(imageName))
                imageCache.put(imageName, image);
        }
        return image;
    }
}
