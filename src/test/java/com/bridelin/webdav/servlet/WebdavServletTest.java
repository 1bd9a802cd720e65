/*
 * Starts two Jetty servers in the JVM from src/main/webapp, one as web.xml declares it and one
 * with readonly.xml layered on as override descriptor, and drives both through LocalConnector with
 * raw HTTP/1.1 text. System properties set before the start point the storage at
 * target/test-storage, map ticket TB to user bob and give bob an 8-byte bandwidth. Tests seed
 * files under main with store, send requests, parse the raw reply with Response and check status,
 * headers, body and the disk through stored. Storage and servers are shared by all tests of the
 * class, so each test works in its own subfolder.
 */
package com.bridelin.webdav.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletResponse;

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
    /**
     * Connector of the server built from the plain web.xml; dav sends through it.
     */
    private static LocalConnector m_webdav;
    /**
     * Connector of the server with the read-only override descriptor.
     */
    private static LocalConnector m_readonly;

    @BeforeClass
    public static void startServers() throws Exception {
        // Removes files of earlier runs; MKCOL on mk expects 201, which would fail if mk were
        // still there.
        IO.delete(STORAGE);
        // Set before the servers start; the 503 test shows bridelin.storage is read again for
        // requests after the start.
        System.setProperty("bridelin.storage", STORAGE.getPath());
        System.setProperty("bridelin.ticket.TB", "bob");
        // 8 bytes lets the 5-byte file in the bandwidth test through once: 0 + 5 fits, 5 + 5 = 10
        // does not.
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
            // Headers and body are split at the first blank line.
            int l_end = p_raw.indexOf("\r\n\r\n");
            m_head = p_raw.substring(0, l_end);
            m_body = p_raw.substring(l_end + 4);
        }

        int getStatus() {
            // In "HTTP/1.1 200 OK" chars 9 to 11 are the code, 200.
            return Integer.parseInt(m_head.substring(9, 12));
        }

        String get(String p_header) {
            String[] l_lines = m_head.split("\r\n");
            // Starts at 1 to skip the status line; names match without regard to case and the
            // first match wins.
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
        // Loads the compiled main classes into the webapp.
        l_webapp.setExtraClasspath("target/classes");
        if (p_overrideDescriptor != null) {
            // Layered over web.xml, so the read-only server differs only in what the override file
            // changes.
            l_webapp.setOverrideDescriptor(p_overrideDescriptor);
        }
        l_server.setHandler(l_webapp);
        l_server.start();
        return l_connector;
    }

    private static Response send(LocalConnector p_connector, String p_method, String p_uri, String p_headers, String p_body)
        throws Exception {
        // Content-Length counts chars, which equals bytes only because the tests send ASCII
        // bodies; Connection: close makes the connector return after one reply.
        String l_request = p_method + " " + p_uri + " HTTP/1.1\r\nHost: localhost:8080\r\n" + p_headers
            + "Content-Length: " + p_body.length() + "\r\nConnection: close\r\n\r\n" + p_body;
        // The HEAD flag tells the connector the reply has no body despite its Content-Length.
        return new Response(p_connector.getResponse(l_request, p_method.equals("HEAD"), 10, TimeUnit.SECONDS));
    }

    private static Response dav(String p_method, String p_uri, String p_headers) throws Exception {
        return send(m_webdav, p_method, p_uri, p_headers, "");
    }

    private static void store(String p_name, String p_content) throws Exception {
        File l_file = new File(MAIN, p_name);
        // Creates any missing folders so the file can be written at any depth.
        l_file.getParentFile().mkdirs();
        Files.write(l_file.toPath(), p_content.getBytes(StandardCharsets.UTF_8));
    }

    private static String stored(String p_name) throws Exception {
        return new String(Files.readAllBytes(new File(MAIN, p_name).toPath()), StandardCharsets.UTF_8);
    }

    // Reading

    @Test
    public void getFileSendsItsBytesTypeAndLength() throws Exception {
        store("get/a.txt", "hello");
        Response l_res = dav("GET", "/webdav/get/a.txt", "");
        // Type and length come from the servlet's mime map and the file's 5 bytes.
        assertEquals(200, l_res.getStatus());
        assertEquals("hello", l_res.getContent());
        assertTrue(l_res.get("Content-Type").startsWith("text/plain"));
        assertEquals("5", l_res.get("Content-Length"));
        assertEquals(404, dav("GET", "/webdav/get/missing.txt", "").getStatus());
    }

    @Test
    public void folderListingHasSizesLocalDatesAndUpLink() throws Exception {
        store("list/sub/b.txt", "1234567");
        // The Ticket header picks the user the listing is built for.
        String l_page = dav("GET", "/webdav/list/sub/", "Ticket: T1000\r\n").getContent();
        assertTrue(l_page, l_page.contains("<A HREF=/webdav/list/sub/b.txt>b.txt</A>"));
        assertTrue(l_page.contains("<A HREF=/webdav/list/>"));
        // The size of the 7-byte file appears followed by a newline.
        assertTrue(l_page.contains("7\n"));
        // The listing is expected to show dates as a medium German date and time.
        String l_date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.GERMANY)
            .format(new java.util.Date(new File(MAIN, "list/sub/b.txt").lastModified()));
        assertTrue(l_page.contains(l_date));
    }

    @Test
    public void rootListingHasNoUpLinkAndWebUILaunchLink() throws Exception {
        // Set only for this test and cleared in finally so the other tests see the default.
        System.setProperty("bridelin.webui.enabled", "true");
        try {
            String l_page = dav("GET", "/webdav/?ticket=T1000", "").getContent();
            // The launch link hands the request's ticket on as stk.
            assertTrue(l_page, l_page.contains("<A HREF=/webui/?stk=T1000>"));
            assertFalse(l_page.contains("Up to the parent folder"));
        } finally {
            System.clearProperty("bridelin.webui.enabled");
        }
    }

    @Test
    public void bandwidthLimitRefusesTheFileThatWouldPassIt() throws Exception {
        // The "&" in the name is sent as %26 and must come back as &amp; in the refusal page.
        store("bw/a&b.txt", "12345");
        // The first read is counted: 0 + 5 is within 8 bytes.
        assertEquals("12345", dav("GET", "/webdav/bw/a%26b.txt", "Ticket: TB\r\n").getContent());
        Response l_res = dav("GET", "/webdav/bw/a%26b.txt", "Ticket: TB\r\n");
        // The second read would reach 10 of 8 bytes and is refused with the page instead of the
        // content.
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
        // The 5-byte length is sent but no body.
        assertEquals("", l_res.getContent());
        l_res = dav("HEAD", "/webdav/head/", "");
        // A folder answers HEAD with 200 and no page.
        assertEquals(200, l_res.getStatus());
        assertEquals("", l_res.getContent());
    }

    @Test
    public void unknownHostGetsTheNotFoundPage() throws Exception {
        // A Host the server knows no virtual server for gets the 404 page; sent without the HEAD
        // flag because the body is checked.
        String l_request = "GET /webdav/ HTTP/1.1\r\nHost: elsewhere:8080\r\nConnection: close\r\n\r\n";
        Response l_res = new Response(m_webdav.getResponse(l_request));
        assertEquals(404, l_res.getStatus());
        assertTrue(l_res.getContent().contains("<title>404 Not Found</title>"));
    }

    @Test
    public void ticketsComeFromParameterHeaderAndCookie() throws Exception {
        // Tickets are taken from the query parameter, the Ticket header and the XY_tid cookie;
        // unknown ones give 400.
        assertEquals(200, dav("GET", "/webdav/?ticket=T1000", "").getStatus());
        assertEquals(400, dav("GET", "/webdav/?ticket=NONE", "").getStatus());
        assertEquals(400, dav("GET", "/webdav/", "Ticket: NONE\r\n").getStatus());
        Response l_res = dav("GET", "/webdav/", "Cookie: XY_tid=<NONE>\r\n");
        assertEquals(400, l_res.getStatus());
        // The ticket is shown in the error page with its angle brackets escaped.
        assertTrue(l_res.getContent(), l_res.getContent().contains("Unknown ticket &lt;NONE&gt;"));
    }

    @Test
    public void directoryTicketsLimitTheRequestToTheirFolder() throws Exception {
        store("public/p.txt", "open");
        store("secret.txt", "closed");
        // A directory ticket sees its folder as the root, so the listing has no link upwards.
        String l_page = dav("GET", "/webdav/public/?ticket=s_abc", "").getContent();
        assertTrue(l_page, l_page.contains("p.txt"));
        assertFalse(l_page.contains("Up to the parent folder"));
        assertEquals("open", dav("GET", "/webdav/public/p.txt", "Ticket: t_pub\r\n").getContent());
        // The same ticket reads inside public but gets 403 for a file outside it.
        assertEquals(403, dav("GET", "/webdav/secret.txt", "Ticket: t_pub\r\n").getStatus());
        assertEquals(400, dav("GET", "/webdav/public/", "Ticket: s_none\r\n").getStatus());
    }

    @Test
    public void bridelinMethodHeaderReplacesTheMethod() throws Exception {
        // With the Bridelin-Method header a POST is handled as HEAD and sends no page.
        Response l_res = dav("POST", "/webdav/", "Bridelin-Method: HEAD\r\n");
        assertEquals(200, l_res.getStatus());
        assertFalse(l_res.getContent().contains("<HTML>"));
        // Without it POST is not served and gets 501.
        assertEquals(501, dav("POST", "/webdav/", "").getStatus());
    }

    @Test
    public void webFoldersShiftJisNameFindsTheStoredFile() throws Exception {
        store("\u65e5\u672c.txt", "nihon");
        // The escaped bytes in the URI, sent with this User-Agent and Accept-Language ja, are
        // expected to find the file stored under the name given to store.
        Response l_res = dav("GET", "/webdav/%93%FA%96%7B.txt",
            "User-Agent: Microsoft Data Access Internet Publishing Provider DAV 1.1\r\nAccept-Language: ja\r\n");
        assertEquals("nihon", l_res.getContent());
    }

    @Test
    public void unusableStorageFolderGets503() throws Exception {
        File l_file = new File("target/storage-is-a-file");
        Files.write(l_file.toPath(), new byte[0]);
        // A plain file where the storage folder should be makes every request 503; the property is
        // restored in finally for the other tests.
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
        // The read-only server announces only these three methods, not the full list of the
        // read-write server.
        assertEquals("GET, HEAD, OPTIONS", l_res.get("Allow"));
        // Changing methods get 501 there, and the stored file keeps its content.
        assertEquals(501, send(m_readonly, "PUT", "/webdav/ro/a.txt", "", "new").getStatus());
        assertEquals(501, send(m_readonly, "MKCOL", "/webdav/ro/b", "", "").getStatus());
        assertEquals("hello", stored("ro/a.txt"));
    }

    @Test
    public void bufferedResponseSendsTheLengthOfTheBytesWritten() throws Exception {
        // The proxy records setContentLength, returns this one stream for getOutputStream and null
        // for everything else.
        final WebdavServletOutputStream l_out = new WebdavServletOutputStream();
        final Hashtable l_lengths = new Hashtable();
        HttpServletResponse l_res = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {HttpServletResponse.class}, new InvocationHandler() {
                public Object invoke(Object p_proxy, Method p_method, Object[] p_args) {
                    if (p_method.getName().equals("setContentLength")) {
                        l_lengths.put("Content-Length", p_args[0]);
                    }
                    return p_method.getName().equals("getOutputStream") ? l_out : null;
                }
            });
        BufferedResponse l_buffered = new BufferedResponse(l_res);
        l_buffered.getOutputStream().write("abc".getBytes(StandardCharsets.UTF_8));
        l_buffered.send();
        // The length sent is the 3 bytes written through the output stream.
        assertEquals(Integer.valueOf(3), l_lengths.get("Content-Length"));
        assertEquals("abc", l_out.toString("UTF-8"));
        // A second buffer over the same response writes through getWriter; the stream now holds
        // both bodies, "abcde", with length 2 for the second.
        l_buffered = new BufferedResponse(l_res);
        l_buffered.getWriter().print("de");
        l_buffered.send();
        assertEquals(Integer.valueOf(2), l_lengths.get("Content-Length"));
        assertEquals("abcde", l_out.toString("UTF-8"));
    }

    // The methods that change the storage

    @Test
    public void putStoresCreatesAndReplaces() throws Exception {
        // Creates the put folder so the new file has a parent.
        store("put/keep.txt", "");
        assertEquals(201, send(m_webdav, "PUT", "/webdav/put/new.txt", "", "one").getStatus());
        // Replacing the file gets 204 where creating it got 201.
        assertEquals(204, send(m_webdav, "PUT", "/webdav/put/new.txt", "", "two").getStatus());
        assertEquals("two", dav("GET", "/webdav/put/new.txt", "").getContent());
        // A missing parent folder gives 409.
        assertEquals(409, send(m_webdav, "PUT", "/webdav/put/none/x.txt", "", "x").getStatus());
        // PUT on the folder itself is refused and the folder stays.
        assertTrue(dav("PUT", "/webdav/put", "").getStatus() >= 400);
        assertTrue(new File(MAIN, "put").isDirectory());
    }

    @Test
    public void mkcolMakesFolderOnce() throws Exception {
        assertEquals(201, dav("MKCOL", "/webdav/mk", "").getStatus());
        assertTrue(new File(MAIN, "mk").isDirectory());
        // A second MKCOL on the same name gets 405.
        assertEquals(405, dav("MKCOL", "/webdav/mk", "").getStatus());
        // A missing parent gives 409.
        assertEquals(409, dav("MKCOL", "/webdav/none/mk", "").getStatus());
    }

    @Test
    public void deleteRemovesFileAndFolderTree() throws Exception {
        store("del/a.txt", "a");
        store("del/sub/b.txt", "b");
        assertEquals(204, dav("DELETE", "/webdav/del/a.txt", "").getStatus());
        // Deleting the folder removes everything below it.
        assertEquals(204, dav("DELETE", "/webdav/del", "").getStatus());
        assertFalse(new File(MAIN, "del").exists());
        assertEquals(404, dav("DELETE", "/webdav/del", "").getStatus());
    }

    @Test
    public void copyAndMoveTakeFoldersWithEverythingBelow() throws Exception {
        store("cp/sub/a.txt", "a");
        store("cp/b.txt", "b");
        // An absolute URL as Destination works like a path; the folder is copied with its file.
        assertEquals(201, dav("COPY", "/webdav/cp/sub", "Destination: http://localhost:8080/webdav/cp/copy\r\n").getStatus());
        assertEquals("a", stored("cp/copy/a.txt"));
        // Overwrite F on an existing target gives 412 and leaves it unchanged.
        assertEquals(412, dav("COPY", "/webdav/cp/b.txt", "Destination: /webdav/cp/copy\r\nOverwrite: F\r\n").getStatus());
        assertEquals("a", stored("cp/copy/a.txt"));
        // Without it the folder target is deleted and replaced by the file, so cp/copy now holds
        // "b".
        assertEquals(204, dav("COPY", "/webdav/cp/b.txt", "Destination: /webdav/cp/copy\r\n").getStatus());
        assertEquals("b", stored("cp/copy"));
        // MOVE copies the folder, then deletes the source.
        assertEquals(201, dav("MOVE", "/webdav/cp/sub", "Destination: /webdav/cp/moved\r\n").getStatus());
        assertEquals("a", stored("cp/moved/a.txt"));
        assertFalse(new File(MAIN, "cp/sub").exists());
    }

    @Test
    public void copyAndMoveErrors() throws Exception {
        store("cperr/a.txt", "a");
        Response l_res = dav("COPY", "/webdav/cperr/a.txt", "");
        // COPY without a Destination header gets the 400 page.
        assertEquals(400, l_res.getStatus());
        assertTrue(l_res.getContent().contains("400 Badly formatted request"));
        assertEquals(404, dav("MOVE", "/webdav/cperr/none", "Destination: /webdav/cperr/b\r\n").getStatus());
        // A destination with no parent folder gives 409 and the source stays.
        assertEquals(409, dav("MOVE", "/webdav/cperr/a.txt", "Destination: /webdav/cperr/none/b\r\n").getStatus());
        assertEquals("a", stored("cperr/a.txt"));
    }

    @Test
    public void optionsNamesTheServedMethods() throws Exception {
        Response l_res = dav("OPTIONS", "/webdav/", "");
        assertEquals(200, l_res.getStatus());
        assertEquals("1,2", l_res.get("DAV"));
        assertTrue(l_res.get("Allow").contains("PROPFIND"));
        assertEquals("DAV", l_res.get("MS-Author-Via"));
        // PROPPATCH is not served and gets 501.
        assertEquals(501, dav("PROPPATCH", "/webdav/", "").getStatus());
    }

    @Test
    public void failedCommitGets500() throws Exception {
        // A name of 300 chars, longer than common file systems allow, passes every check and fails
        // only when the commit writes it.
        String l_name = "/webdav/" + new String(new char[300]).replace('\0', 'x');
        Response l_res = send(m_webdav, "PUT", l_name, "", "x");
        assertEquals(500, l_res.getStatus());
        assertEquals("Committing this request failed.", l_res.getContent());
    }

    @Test
    public void directoryTicketCantWriteOutsideItsFolder() throws Exception {
        store("public/keep.txt", "keep");
        // A directory ticket cannot PUT outside its folder, and nothing is written.
        assertEquals(403, send(m_webdav, "PUT", "/webdav/outside.txt?ticket=s_abc", "", "x").getStatus());
        assertFalse(new File(MAIN, "outside.txt").exists());
        // Nor can a ticket move a file from its folder to a place outside it.
        assertEquals(403, dav("MOVE", "/webdav/public/keep.txt", "Ticket: t_pub\r\nDestination: /webdav/moved.txt\r\n").getStatus());
        assertEquals("keep", stored("public/keep.txt"));
        // Inside its folder the same ticket may write.
        assertEquals(201, send(m_webdav, "PUT", "/webdav/public/new.txt?ticket=s_abc", "", "x").getStatus());
    }

    // PROPFIND, LOCK and UNLOCK

    @Test
    public void propfindListsByDepth() throws Exception {
        store("pf/a b.txt", "abc");
        store("pf/sub/c.txt", "c");
        // Depth 0 reports only the folder, with a trailing slash in its href.
        String l_xml = dav("PROPFIND", "/webdav/pf", "Depth: 0\r\n").getContent();
        assertTrue(l_xml, l_xml.contains("<D:href>/webdav/pf/</D:href>"));
        assertFalse(l_xml.contains("a%20b.txt"));
        Response l_res = dav("PROPFIND", "/webdav/pf", "Depth: 1\r\n");
        assertEquals(207, l_res.getStatus());
        // The href is escaped while the displayname stays plain.
        assertTrue(l_res.getContent().contains("<D:href>/webdav/pf/a%20b.txt</D:href><D:propstat><D:prop><D:displayname>a b.txt"));
        assertTrue(l_res.getContent().contains("<D:getcontentlength>3</D:getcontentlength>"));
        assertTrue(l_res.getContent().contains("<D:href>/webdav/pf/sub/</D:href>"));
        // Depth 1 lists the sub folder but not what lies inside it.
        assertFalse(l_res.getContent().contains("c.txt"));
        // Without Depth the listing goes all the way down.
        assertTrue(dav("PROPFIND", "/webdav/pf", "").getContent().contains("/webdav/pf/sub/c.txt"));
        assertEquals(404, dav("PROPFIND", "/webdav/pf/none", "").getStatus());
        // The s_abc ticket cannot read /pf, which lies outside its folder.
        assertEquals(403, dav("PROPFIND", "/webdav/pf", "Ticket: s_abc\r\n").getStatus());
    }

    @Test
    public void lockOnUnmappedNameMakesLockNullResource() throws Exception {
        // Creates the ln folder so the unmapped name has a parent.
        store("ln/keep.txt", "");
        Response l_res = dav("LOCK", "/webdav/ln/new.txt", "Timeout: Second-600\r\n");
        // A successful LOCK sets no status of its own, so the default 200 is sent.
        assertEquals(200, l_res.getStatus());
        String l_token = l_res.get("Lock-Token");
        assertTrue(l_token, l_token.startsWith("<opaquelocktoken:"));
        assertTrue(l_res.getContent().contains("<D:timeout>Second-600</D:timeout>"));
        // A second lock on the same name is refused.
        assertEquals(423, dav("LOCK", "/webdav/ln/new.txt", "").getStatus());
        // The lock-null name appears in PROPFIND but neither in the listing nor to GET.
        assertTrue(dav("PROPFIND", "/webdav/ln", "Depth: 1\r\n").getContent().contains("/webdav/ln/new.txt"));
        assertFalse(dav("GET", "/webdav/ln/", "").getContent().contains("new.txt"));
        assertEquals(404, dav("GET", "/webdav/ln/new.txt", "").getStatus());
        assertEquals(204, dav("UNLOCK", "/webdav/ln/new.txt", "Lock-Token: " + l_token + "\r\n").getStatus());
        // After UNLOCK the lock-null name is gone from PROPFIND.
        assertFalse(dav("PROPFIND", "/webdav/ln", "Depth: 1\r\n").getContent().contains("new.txt"));
        l_token = dav("LOCK", "/webdav/ln/new.txt", "").get("Lock-Token");
        // A PUT whose If header carries the token may write the locked name.
        assertEquals(201, send(m_webdav, "PUT", "/webdav/ln/new.txt", "If: (" + l_token + ")\r\n", "x").getStatus());
        assertEquals("x", stored("ln/new.txt"));
    }

    @Test
    public void lockGuardsWritesWithoutItsToken() throws Exception {
        store("lk/f.txt", "f");
        store("lk/dir/g.txt", "g");
        String l_file = dav("LOCK", "/webdav/lk/f.txt", "").get("Lock-Token");
        String l_dir = dav("LOCK", "/webdav/lk/dir", "").get("Lock-Token");
        // Writing a locked file without its token gives 423.
        assertEquals(423, send(m_webdav, "PUT", "/webdav/lk/f.txt", "", "x").getStatus());
        // COPY onto a locked target gives 423.
        assertEquals(423, dav("COPY", "/webdav/lk/dir/g.txt", "Destination: /webdav/lk/f.txt\r\n").getStatus());
        // Deleting a folder with locks below it gives 423.
        assertEquals(423, dav("DELETE", "/webdav/lk", "").getStatus());
        // Creating a folder below a locked folder gives 423.
        assertEquals(423, dav("MKCOL", "/webdav/lk/dir/sub", "").getStatus());
        // The file's token alone is not enough, since the destination lies under the locked dir.
        assertEquals(423, dav("MOVE", "/webdav/lk/f.txt", "Destination: /webdav/lk/dir/h.txt\r\nIf: (" + l_file + ")\r\n").getStatus());
        assertEquals("f", stored("lk/f.txt"));
        // With both tokens the move succeeds.
        assertEquals(201, dav("MOVE", "/webdav/lk/f.txt", "Destination: /webdav/lk/dir/h.txt\r\nIf: (" + l_file + ") (" + l_dir + ")\r\n").getStatus());
        assertEquals("f", stored("lk/dir/h.txt"));
        // The moved file is not listed under lk, not even as a lock-null name, since deleting the
        // source also dropped its lock.
        assertFalse(dav("PROPFIND", "/webdav/lk", "Depth: 1\r\n").getContent().contains("f.txt"));
    }

    @Test
    public void unlockNeedsTheLocksToken() throws Exception {
        store("ul/f.txt", "f");
        String l_token = dav("LOCK", "/webdav/ul/f.txt", "").get("Lock-Token");
        // Another token gives 409 and the lock stays, so DELETE is still refused.
        assertEquals(409, dav("UNLOCK", "/webdav/ul/f.txt", "Lock-Token: <opaquelocktoken:other>\r\n").getStatus());
        assertEquals(423, dav("DELETE", "/webdav/ul/f.txt", "").getStatus());
        assertEquals(204, dav("UNLOCK", "/webdav/ul/f.txt", "Lock-Token: " + l_token + "\r\n").getStatus());
        assertEquals(204, dav("DELETE", "/webdav/ul/f.txt", "").getStatus());
    }

    @Test
    public void expiredLockCountsAsGone() throws Exception {
        store("ex/f.txt", "f");
        // This lock ends one second after it is made.
        assertEquals(200, dav("LOCK", "/webdav/ex/f.txt", "Timeout: Second-1\r\n").getStatus());
        assertEquals(423, dav("DELETE", "/webdav/ex/f.txt", "").getStatus());
        // Waits past the second, after which the lock no longer blocks DELETE.
        Thread.sleep(1100);
        assertEquals(204, dav("DELETE", "/webdav/ex/f.txt", "").getStatus());
    }
}
