package com.bridelin.webdav.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.IO;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the webapp as web.xml joins it, in Jetty, with its storage under target/test-storage.
 */
public class WebdavServletTest {

    private static final File STORAGE = new File("target/test-storage");
    private static final File MAIN = new File(STORAGE, "main");
    private static LocalConnector m_webdav;
    private static LocalConnector m_readonly;

    @BeforeClass
    public static void startServers() throws Exception {
        IO.delete(STORAGE);
        System.setProperty("bridelin.storage", STORAGE.getPath());
        System.setProperty("bridelin.ticket.TB", "bob");
        System.setProperty("bridelin.user.bob.bandwidth", "8");
        m_webdav = startServer(null);
        m_readonly = startServer("src/main/jetty/readonly.xml");
    }

    /**
     * A response as the connector returns it: status line, headers, body.
     */
    private static class Response {

        private String m_head;
        private String m_body;

        Response(String p_raw) {
            int l_end = p_raw.indexOf("\r\n\r\n");
            m_head = p_raw.substring(0, l_end);
            m_body = p_raw.substring(l_end + 4);
        }

        int getStatus() {
            return Integer.parseInt(m_head.substring(9, 12));
        }

        String get(String p_header) {
            String[] l_lines = m_head.split("\r\n");
            for (int i = 1; i < l_lines.length; i++) {
                if (l_lines[i].toLowerCase().startsWith(p_header.toLowerCase() + ": ")) {
                    return l_lines[i].substring(p_header.length() + 2);
                }
            }
            return null;
        }

        String getContent() {
            return m_body;
        }
    }

    private static LocalConnector startServer(String p_overrideDescriptor) throws Exception {
        Server l_server = new Server();
        LocalConnector l_connector = new LocalConnector(l_server);
        l_server.addConnector(l_connector);
        WebAppContext l_webapp = new WebAppContext("src/main/webapp", "/");
        l_webapp.setExtraClasspath("target/classes");
        if (p_overrideDescriptor != null) {
            l_webapp.setOverrideDescriptor(p_overrideDescriptor);
        }
        l_server.setHandler(l_webapp);
        l_server.start();
        return l_connector;
    }

    private static Response send(LocalConnector p_connector, String p_method, String p_uri, String p_headers, String p_body)
        throws Exception {
        String l_request = p_method + " " + p_uri + " HTTP/1.1\r\nHost: localhost:8080\r\n" + p_headers
            + "Content-Length: " + p_body.length() + "\r\nConnection: close\r\n\r\n" + p_body;
        return new Response(p_connector.getResponse(l_request, p_method.equals("HEAD"), 10, TimeUnit.SECONDS));
    }

    private static Response dav(String p_method, String p_uri, String p_headers) throws Exception {
        return send(m_webdav, p_method, p_uri, p_headers, "");
    }

    private static void store(String p_name, String p_content) throws Exception {
        File l_file = new File(MAIN, p_name);
        l_file.getParentFile().mkdirs();
        Files.write(l_file.toPath(), p_content.getBytes(StandardCharsets.UTF_8));
    }

    private static String stored(String p_name) throws Exception {
        return new String(Files.readAllBytes(new File(MAIN, p_name).toPath()), StandardCharsets.UTF_8);
    }

    // Issue 2: read jobs

    @Test
    public void getFileSendsItsBytesTypeAndLength() throws Exception {
        store("get/a.txt", "hello");
        Response l_res = dav("GET", "/webdav/get/a.txt", "");
        assertEquals(200, l_res.getStatus());
        assertEquals("hello", l_res.getContent());
        assertTrue(l_res.get("Content-Type").startsWith("text/plain"));
        assertEquals("5", l_res.get("Content-Length"));
        assertEquals(404, dav("GET", "/webdav/get/missing.txt", "").getStatus());
    }

    @Test
    public void folderListingHasSizesLocalDatesAndUpLink() throws Exception {
        store("list/sub/b.txt", "1234567");
        String l_page = dav("GET", "/webdav/list/sub/", "Ticket: T1000\r\n").getContent();
        assertTrue(l_page, l_page.contains("<A HREF=/webdav/list/sub/b.txt>b.txt</A>"));
        assertTrue(l_page.contains("<A HREF=/webdav/list/>"));
        assertTrue(l_page.contains("7\n"));
        String l_date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.GERMANY)
            .format(new java.util.Date(new File(MAIN, "list/sub/b.txt").lastModified()));
        assertTrue(l_page.contains(l_date));
    }

    @Test
    public void rootListingHasNoUpLinkAndWebUILaunchLink() throws Exception {
        System.setProperty("bridelin.webui.enabled", "true");
        try {
            String l_page = dav("GET", "/webdav/?ticket=T1000", "").getContent();
            assertTrue(l_page, l_page.contains("<A HREF=/webui/?stk=T1000>"));
            assertFalse(l_page.contains("Up to the parent folder"));
        } finally {
            System.clearProperty("bridelin.webui.enabled");
        }
    }

    @Test
    public void bandwidthLimitRefusesTheFileThatWouldPassIt() throws Exception {
        store("bw/a&b.txt", "12345");
        assertEquals("12345", dav("GET", "/webdav/bw/a%26b.txt", "Ticket: TB\r\n").getContent());
        Response l_res = dav("GET", "/webdav/bw/a%26b.txt", "Ticket: TB\r\n");
        assertEquals(403, l_res.getStatus());
        assertTrue(l_res.getContent(), l_res.getContent().contains("/bw/a&amp;b.txt"));
        assertFalse(l_res.getContent().contains("12345"));
    }

    @Test
    public void headSendsHeadersWithoutBody() throws Exception {
        store("head/a.txt", "hello");
        Response l_res = dav("HEAD", "/webdav/head/a.txt", "");
        assertEquals(200, l_res.getStatus());
        assertEquals("5", l_res.get("Content-Length"));
        assertEquals("", l_res.getContent());
        l_res = dav("HEAD", "/webdav/head/", "");
        assertEquals(200, l_res.getStatus());
        assertEquals("", l_res.getContent());
    }

    @Test
    public void unknownHostGetsTheNotFoundPage() throws Exception {
        String l_request = "GET /webdav/ HTTP/1.1\r\nHost: elsewhere:8080\r\nConnection: close\r\n\r\n";
        Response l_res = new Response(m_webdav.getResponse(l_request));
        assertEquals(404, l_res.getStatus());
        assertTrue(l_res.getContent().contains("<title>404 Not Found</title>"));
    }

    @Test
    public void ticketsComeFromParameterHeaderAndCookie() throws Exception {
        assertEquals(200, dav("GET", "/webdav/?ticket=T1000", "").getStatus());
        assertEquals(400, dav("GET", "/webdav/?ticket=NONE", "").getStatus());
        assertEquals(400, dav("GET", "/webdav/", "Ticket: NONE\r\n").getStatus());
        Response l_res = dav("GET", "/webdav/", "Cookie: XY_tid=<NONE>\r\n");
        assertEquals(400, l_res.getStatus());
        assertTrue(l_res.getContent(), l_res.getContent().contains("Unknown ticket &lt;NONE&gt;"));
    }

    @Test
    public void directoryTicketsLimitTheRequestToTheirFolder() throws Exception {
        store("public/p.txt", "open");
        store("secret.txt", "closed");
        String l_page = dav("GET", "/webdav/public/?ticket=s_abc", "").getContent();
        assertTrue(l_page, l_page.contains("p.txt"));
        assertFalse(l_page.contains("Up to the parent folder"));
        assertEquals("open", dav("GET", "/webdav/public/p.txt", "Ticket: t_pub\r\n").getContent());
        assertEquals(403, dav("GET", "/webdav/secret.txt", "Ticket: t_pub\r\n").getStatus());
        assertEquals(400, dav("GET", "/webdav/public/", "Ticket: s_none\r\n").getStatus());
    }

    @Test
    public void bridelinMethodHeaderReplacesTheMethod() throws Exception {
        Response l_res = dav("POST", "/webdav/", "Bridelin-Method: HEAD\r\n");
        assertEquals(200, l_res.getStatus());
        assertFalse(l_res.getContent().contains("<HTML>"));
        assertEquals(501, dav("POST", "/webdav/", "").getStatus());
    }

    @Test
    public void webFoldersShiftJisNameFindsTheStoredFile() throws Exception {
        store("\u65e5\u672c.txt", "nihon");
        Response l_res = dav("GET", "/webdav/%93%FA%96%7B.txt",
            "User-Agent: Microsoft Data Access Internet Publishing Provider DAV 1.1\r\nAccept-Language: ja\r\n");
        assertEquals("nihon", l_res.getContent());
    }

    @Test
    public void unusableStorageFolderGets503() throws Exception {
        File l_file = new File("target/storage-is-a-file");
        Files.write(l_file.toPath(), new byte[0]);
        System.setProperty("bridelin.storage", l_file.getPath());
        try {
            assertEquals(503, dav("GET", "/webdav/", "").getStatus());
        } finally {
            System.setProperty("bridelin.storage", STORAGE.getPath());
        }
    }

    @Test
    public void readOnlyServletServesGetHeadAndOptionsOnly() throws Exception {
        store("ro/a.txt", "hello");
        assertEquals("hello", send(m_readonly, "GET", "/webdav/ro/a.txt", "", "").getContent());
        assertEquals(200, send(m_readonly, "HEAD", "/webdav/ro/a.txt", "", "").getStatus());
        Response l_res = send(m_readonly, "OPTIONS", "/webdav/ro/a.txt", "", "");
        assertEquals("GET, HEAD, POST, OPTIONS, TRACE", l_res.get("Allow"));
        assertEquals(501, send(m_readonly, "PUT", "/webdav/ro/a.txt", "", "new").getStatus());
        assertEquals(501, send(m_readonly, "MKCOL", "/webdav/ro/b", "", "").getStatus());
        assertEquals("hello", stored("ro/a.txt"));
    }
}
