/*
 * Checks the script-UI page parser and the HTTP fetcher on the emulated device alone, without
 * starting the game. Container.load turns UTF-8 XML into a page, and the page's items are read
 * back through Player.field. Bad or cut-short XML must give null rather than hang. A page is
 * painted and keyed on an off-screen 320x240 image to check scrolling. The fetch helper drives
 * HttpAgent's request, poll and take steps against a PageServer started on a free local port.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 15, 26, 27: script-UI pages read from XML, and pages fetched from the page server. */
public class PageAndNetworkRulesTest {

    @BeforeClass
    public static void device() {
        // Image and Graphics need a device, so a headless one is started unless DeviceFactory
        // already has one.
        Player.device();
    }

    @Test
    public void containerLoadsTextLinkAndInput() throws Exception {
        // The &amp; entity must come back as a plain ampersand, and hex colours parse as base 16,
        // so FF0000 becomes 0xFF0000.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<page title=\"短信\" type=\"1\" spacing=\"3\">\n"
                + "  <text content=\"收件人&amp;内容\" color=\"FF0000\" align=\"2\" fringeAttri=\"bg\"/>\n"
                + "  <link content=\"发送\" action=\"#send\" color=\"00FF00\"/>\n"
                + "  <input name=\"sendAim\" type=\"1\" len=\"11\" text=\"10086\"/>\n"
                + "</page>\n";
        Hashtable params = new Hashtable();
        Container page = Container.load(new ByteArrayInputStream(xml.getBytes("UTF-8")), params, "sms");
        assertEquals("sms", page.name);
        assertEquals("短信", page.title);
        assertEquals(1, page.type);
        assertEquals(3, page.spacing);

        Vector items = (Vector) Player.field(page, "items");
        assertEquals(3, items.size());
        TextItem text = (TextItem) items.elementAt(0);
        assertEquals("收件人&内容", text.content);
        assertEquals(0xFF0000, text.color);
        assertEquals(2, text.align);
        assertEquals("bg", text.fringe);
        TextItem link = (TextItem) items.elementAt(1);
        assertEquals("发送", link.content);
        assertEquals("#send", link.action);
        assertEquals(0x00FF00, link.color);
        assertSame("the first link has the focus", link, page.selected);
        InputItem input = (InputItem) items.elementAt(2);
        assertEquals("sendAim", input.name);
        assertEquals(1, input.type);
        assertEquals(11, input.length);
        assertEquals("10086", input.text);

        assertNull("no such page", Container.load(null, params, "none"));
    }

    static Container load(String xml) throws Exception {
        return Container.load(new ByteArrayInputStream(xml.getBytes("UTF-8")), null, "p");
    }

    /**
     * The timeout turns a parser that loops on cut-short input into a failure instead of a hung
     * build.
     */
    @Test(timeout = 10000)
    public void scriptsCutShortGiveNull() throws Exception {
        assertNull("comment never closed", load("<page><!-- 未闭合"));
        assertNull("declaration without >", load("<?xml version=\"1.0\""));
        assertNull("tag without >", load("<page><text content=\"a\"/"));
    }

    @Test
    public void downPastTheLastLinkScrollsTheTextBelow() throws Exception {
        // A single link comes before 30 text lines, more than a 240-pixel screen shows, so moving
        // down cannot go to another link and must scroll.
        StringBuffer xml = new StringBuffer("<page><link content=\"返回\" kind=\"3\"/>");
        for (int i = 0; i < 30; i++)
            xml.append("<text content=\"第").append(i).append("行\" align=\"1\"/>");
        Container page = load(xml + "</page>");
        Graphics g = Image.createImage(320, 240).getGraphics();
        // The page is painted before every key, as the device loop would do, and gets 40 presses,
        // more than the 30 lines.
        for (int i = 0; i < 40; i++) {
            page.paint(g);
            page.handleKey(-2);
        }
        page.paint(g);
        Element last = (Element) ((Vector) Player.field(page, "items")).lastElement();
        assertTrue("the last line comes into view", last.bottomY <= 240);
    }

    @Test
    public void mailInputTakesADotBeforeTheAt() {
        // validate returns null when the text is accepted and something non-null when it is
        // refused; a dot before the @ is accepted.
        assertNull(InputTextBox.validate("li.ming@example.com".toCharArray(), 0, 255, InputTextBox.MailVALIDATION));
        assertNotNull("the domain still needs a dot", InputTextBox.validate("li.ming@example".toCharArray(), 0, 255, InputTextBox.MailVALIDATION));
    }

    static int freePort() throws Exception {
        // Port 0 makes the system pick an unused port, and closing the socket frees it for the
        // server, or leaves nothing listening so the connection is refused.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    static byte[] fetch(HttpAgent agent, String url) {
        agent.request(url);
        // request only queues the fetch, so the agent must report it pending at once; it is then
        // polled every 20 ms until it is answered.
        assertTrue("the request is pending", agent.hasPendingRequest());
        for (long end = System.currentTimeMillis() + 5000; agent.hasPendingRequest(); Player.sleep(20))
            assertTrue("answered within 5 s", System.currentTimeMillis() < end);
        return agent.takeResponse();
    }

    @Test
    public void httpAgentGivesTheBodyOfA200Only() throws Exception {
        File folder = Files.createTempDirectory("pages").toFile();
        byte[] body = "<page><text content=\"远程\"/></page>".getBytes("UTF-8");
        Files.write(new File(folder, "remote.dat").toPath(), body);
        int port = freePort();
        // The server serves files of the folder by the name after id=, so remote.dat comes back
        // byte for byte.
        pageserver.PageServer.main(new String[] { folder.getPath(), String.valueOf(port) });
        String server = "http://127.0.0.1:" + port + "/SourceServer/SourceManager?id=";

        HttpAgent agent = new HttpAgent(4096);
        assertArrayEquals(body, fetch(agent, server + "remote.dat"));
        assertNull("taken once", agent.takeResponse());

        assertNull("404", fetch(agent, server + "missing.dat"));
        assertNull("refused", fetch(agent, "http://127.0.0.1:" + freePort() + "/x"));
        // A URL without a scheme gives null too.
        assertNull("no scheme", fetch(agent, "remote.dat?userId=0"));
    }
}
