/*
 * Carries out the WebDAV methods for an entry name under the virtual server's folder. Each entry
 * point starts a WebdavStatusImpl preloaded with the given headers, then checks existence, read
 * rights, parent folders and locks against the current disk and lock list to settle the status.
 * The write, delete, copy or lock itself is registered as a ContextImpl.Change; of the two entry
 * points only doGetWithCommit commits the context itself. Lock checks look for each overlapping
 * lock's token in the If header, and replies stay in the status object until the caller sends
 * them.
 */
package com.bridelin.webdav.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.HTTPContext;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.WebdavRequestImpl;
import com.bridelin.webdav.WebdavStatusImpl;
import com.bridelin.webdav.html.BandwidthExceededHtml;
import com.bridelin.webdav.html.DirectoryHtml;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The WebDAV methods. Each one works out its status now and leaves its changes pending on the
 * context, so that they reach the storage only when the context is committed.
 */
public class WebdavLogic {

    /**
     * The methods these entry points serve, announced by OPTIONS.
     */
    private static final String ALLOW = "OPTIONS, GET, HEAD, PUT, DELETE, MKCOL, COPY, MOVE, PROPFIND, LOCK, UNLOCK";
    private static final String XML = "text/xml; charset=UTF-8";
    /**
     * WebDAV status codes that HttpServletResponse has no constants for.
     */
    private static final int SC_MULTI_STATUS = 207;
    private static final int SC_LOCKED = 423;

    public static WebdavRequest createWebdavRequest(HTTPContext p_context, ServletContext p_servletContext)
        throws InvalidRequestException {
        // The flag is always true here, so the 403 branch for requests that are not read-write is
        // never taken for requests built by this factory.
        return new WebdavRequestImpl(p_context, p_servletContext, true);
    }

    /**
     * GET: a folder's listing, or a file's content once its bytes are counted against the user's
     * bandwidth and that count is committed.
     */
    public static WebdavStatus doGetWithCommit(HTTPContext p_context, WebdavRequest p_request, Properties p_headers)
        throws BridelinException {
        WebdavStatusImpl l_status = createStatus(p_context, p_headers);
        // On 404 or 403 this is null and the status already holds the code, so the method falls
        // through to return with no body.
        FileSystemEntry l_entry = findReadableEntry(p_context, p_request.getEntryName(), false, l_status);
        if (l_entry instanceof FileSystemDirectory) {
            // DirectoryHtml writes its page straight to the servlet response and returns its
            // status; setSent stops send from writing the empty buffer after it.
            l_status.setSent(DirectoryHtml.print((FileSystemDirectory) l_entry, p_context));
        } else if (l_entry != null) {
            final UserBase l_user = p_context.getContextUser();
            final long l_size = l_entry.getEntrySize();
            // A negative limit means no limit. With a limit of 8, 5 bytes already served and a
            // file of 5 bytes, 5 + 5 = 10 > 8, so the file is refused.
            if (l_user.getBandwidthLimit() >= 0 && l_user.getBytesServed() + l_size > l_user.getBandwidthLimit()) {
                ByteArrayOutputStream l_page = new ByteArrayOutputStream();
                // The page is built in memory and held in the buffer like any other body.
                l_status.setStatus(BandwidthExceededHtml.print(l_page, p_context, l_entry.getName()));
                l_status.setBody(p_context, "text/html; charset=UTF-8", l_page.toByteArray());
                // Refused files are neither read nor counted.
                return l_status;
            }
            byte[] l_content;
            try {
                // The whole file is read into memory before anything is counted, so a read failure
                // leaves the served count unchanged.
                l_content = Files.readAllBytes(l_entry.getFile().toPath());
            } catch (IOException l_ioe) {
                throw new StorageServerIOException("WebdavLogic:80", l_ioe, p_context);
            }
            ((ContextImpl) p_context).addChange(new ContextImpl.Change(l_entry.getName()) {
                public void apply() {
                    l_user.addBytesServed(l_size);
                }
            });
            p_context.commitContext();
            l_status.setBody(p_context, p_request.getContentType(), l_content);
        }
        return l_status;
    }

    /**
     * Every method but GET; a method that is not served gets 501.
     */
    public static WebdavStatus doWebdavMethod(HTTPContext p_context, WebdavRequest p_request, String p_method, Properties p_headers)
        throws BridelinException {
        WebdavStatusImpl l_status = createStatus(p_context, p_headers);
        final ContextImpl l_context = (ContextImpl) p_context;
        HttpServletRequest l_req = p_context.getHttpServletRequest();
        String l_name = p_request.getEntryName();
        // Only used by methods that change storage or test existence on disk; HEAD reads through
        // FileSystem.findEntry instead.
        final File l_file = new File(l_context.getVirtualServer().getFolder(), l_name);
        if (p_method.equals("HEAD")) {
            // The same lookup as GET, but a file is neither read nor counted against the
            // bandwidth: only its type and length are set.
            FileSystemEntry l_entry = findReadableEntry(p_context, l_name, false, l_status);
            if (l_entry instanceof FileSystemDirectory) {
                l_status.setSent(DirectoryHtml.print((FileSystemDirectory) l_entry, p_context));
            } else if (l_entry != null) {
                l_status.getResponse().setContentType(p_request.getContentType());
                l_status.getResponse().setContentLength((int) l_entry.getEntrySize());
            }
        } else if (p_method.equals("OPTIONS")) {
            // Class 2 announces locking, which LOCK and UNLOCK below provide.
            l_status.getResponse().setHeader("DAV", "1,2");
            l_status.getResponse().setHeader("Allow", ALLOW);
            l_status.getResponse().setHeader("MS-Author-Via", "DAV");
        } else if (p_method.equals("PROPFIND")) {
            doPropfind(l_context, l_name, l_status);
        } else if (!p_request.isReadWrite()) {
            l_status.setStatus(HttpServletResponse.SC_FORBIDDEN);
        } else if (p_method.equals("PUT")) {
            // A PUT on a folder gets 405 before the parent and lock checks are made.
            if (l_file.isDirectory()) {
                l_status.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            } else if (!isMissingParentOrLocked(l_context, l_name, l_status)) {
                // The body is read only after every check passes, so refused PUTs leave it unread.
                final byte[] l_body = readBody(p_context);
                // Chosen by the file as it is now: replacing an existing file gives 204, a new one
                // 201.
                l_status.setStatus(l_file.isFile() ? HttpServletResponse.SC_NO_CONTENT : HttpServletResponse.SC_CREATED);
                // The write runs only when the context is committed, with the bytes captured here.
                l_context.addChange(new ContextImpl.Change(l_name) {
                    public void apply() throws IOException {
                        Files.write(l_file.toPath(), l_body);
                    }
                });
            }
        } else if (p_method.equals("MKCOL")) {
            // Any existing file or folder gets 405, so MKCOL succeeds once per name.
            if (l_file.exists()) {
                l_status.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            } else if (!isMissingParentOrLocked(l_context, l_name, l_status)) {
                l_status.setStatus(HttpServletResponse.SC_CREATED);
                l_context.addChange(new ContextImpl.Change(l_name) {
                    public void apply() throws IOException {
                        FileSystem.makeFolder(l_file);
                    }
                });
            }
        } else if (p_method.equals("DELETE")) {
            // A missing name gets 404 before locks are checked; an existing name is refused with
            // 423 while a lock on, above or below it has no token in the If header.
            if (!l_file.exists()) {
                l_status.setStatus(HttpServletResponse.SC_NOT_FOUND);
            } else if (isLocked(l_context, l_name, l_req.getHeader("If"))) {
                l_status.setStatus(SC_LOCKED);
            } else {
                l_status.setStatus(HttpServletResponse.SC_NO_CONTENT);
                addDelete(l_context, l_name, l_file);
            }
        } else if (p_method.equals("COPY") || p_method.equals("MOVE")) {
            // Both share one path; the flag decides whether the source is also deleted and whether
            // its own locks are checked.
            doCopyOrMove(l_context, p_request, p_method.equals("MOVE"), l_status);
        } else if (p_method.equals("LOCK")) {
            doLock(l_context, l_name, l_status);
        } else if (p_method.equals("UNLOCK")) {
            final FileSystem.Lock l_lock = FileSystem.getLock(l_context.getVirtualServer(), l_name);
            String l_token = l_req.getHeader("Lock-Token");
            // The lock must sit exactly on this name, and the trimmed header must equal the token
            // in angle brackets; a lock above the name, a missing header or another token all give
            // 409.
            if (l_lock == null || l_token == null || !l_token.trim().equals("<" + l_lock.m_token + ">")) {
                l_status.setStatus(HttpServletResponse.SC_CONFLICT);
            } else {
                l_status.setStatus(HttpServletResponse.SC_NO_CONTENT);
                l_context.addChange(new ContextImpl.Change(l_name) {
                    public void apply() {
                        // Removed by the lock's own name, which equals the request's name here.
                        FileSystem.removeLock(l_context.getVirtualServer(), l_lock.m_name);
                    }
                });
            }
        } else {
            // Any other method, such as PROPPATCH, gets 501.
            l_status.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
        }
        return l_status;
    }

    /**
     * Headers are copied into the buffer before any status is set; doError later drops them along
     * with the buffer.
     */
    private static WebdavStatusImpl createStatus(HTTPContext p_context, Properties p_headers) {
        WebdavStatusImpl l_status = new WebdavStatusImpl(p_context);
        for (Enumeration l_e = p_headers.propertyNames(); l_e.hasMoreElements();) {
            String l_key = (String) l_e.nextElement();
            l_status.getResponse().setHeader(l_key, p_headers.getProperty(l_key));
        }
        return l_status;
    }

    /**
     * The entry, or null after setting 404 when there is none and 403 when the context may not
     * read it.
     */
    private static FileSystemEntry findReadableEntry(HTTPContext p_context, String p_name, boolean p_includeNullResource,
                                                     WebdavStatusImpl p_status)
        throws BridelinException {
        ContextImpl l_context = (ContextImpl) p_context;
        // PROPFIND passes true and GET and HEAD false; the tests show a locked unmapped name
        // listed by PROPFIND while GET gives 404 for it.
        FileSystemEntry l_entry = FileSystem.findEntry(l_context.getVirtualServer(), p_name, p_includeNullResource, p_context);
        // Missing entries return null through the final return, as l_entry is already null.
        if (l_entry == null) {
            p_status.setStatus(HttpServletResponse.SC_NOT_FOUND);
        } else if (!l_context.isEntryReadable(l_entry)) {
            p_status.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return null;
        }
        return l_entry;
    }

    /**
     * True, after setting 409 or 423, when the name's parent is no folder or a lock stands on it.
     */
    private static boolean isMissingParentOrLocked(ContextImpl p_context, String p_name, WebdavStatusImpl p_status) {
        // The parent is checked first, so a name with no parent folder gets 409 even when it is
        // locked.
        if (!hasParentFolder(p_context, p_name)) {
            p_status.setStatus(HttpServletResponse.SC_CONFLICT);
        } else if (isLocked(p_context, p_name, p_context.getHttpServletRequest().getHeader("If"))) {
            p_status.setStatus(SC_LOCKED);
        } else {
            return false;
        }
        return true;
    }

    private static boolean hasParentFolder(ContextImpl p_context, String p_name) {
        // A parent that is a plain file fails the isDirectory test as well as a missing one.
        return new File(p_context.getVirtualServer().getFolder(), FileSystemUtil.getParentFullName(p_name)).isDirectory();
    }

    /**
     * True when a lock stands on the name, above it or below it, and the If header doesn't carry
     * its token.
     */
    private static boolean isLocked(ContextImpl p_context, String p_name, String p_if) {
        Vector l_locks = FileSystem.getLocks(p_context.getVirtualServer());
        for (int i = 0; i < l_locks.size(); i++) {
            FileSystem.Lock l_lock = (FileSystem.Lock) l_locks.elementAt(i);
            // Both directions count: a lock on /lk/dir blocks MKCOL /lk/dir/sub, and a lock on
            // /lk/f.txt blocks DELETE /lk. The token only has to appear somewhere in the If
            // header, and with no If header any overlapping lock blocks.
            if ((FileSystemUtil.isSelfOrBelow(p_name, l_lock.m_name) || FileSystemUtil.isSelfOrBelow(l_lock.m_name, p_name))
                && (p_if == null || p_if.indexOf(l_lock.m_token) < 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Deletes the file or folder, and the locks on it and below it with it.
     */
    private static void addDelete(final ContextImpl p_context, final String p_name, final File p_file) {
        // Runs at commit: the file or folder goes first, then its locks.
        p_context.addChange(new ContextImpl.Change(p_name) {
            public void apply() throws IOException {
                FileSystem.delete(p_file);
                Vector l_locks = FileSystem.getLocks(p_context.getVirtualServer());
                for (int i = 0; i < l_locks.size(); i++) {
                    String l_locked = ((FileSystem.Lock) l_locks.elementAt(i)).m_name;
                    // Locks on the name or below it go; locks on folders above it stay.
                    if (FileSystemUtil.isSelfOrBelow(l_locked, p_name)) {
                        FileSystem.removeLock(p_context.getVirtualServer(), l_locked);
                    }
                }
            }
        });
    }

    private static byte[] readBody(HTTPContext p_context) throws StorageServerIOException {
        ByteArrayOutputStream l_body = new ByteArrayOutputStream();
        byte[] l_buffer = new byte[8192];
        try {
            InputStream l_in = p_context.getHttpServletRequest().getInputStream();
            // Reads until read returns 0 or -1, keeping the whole body in memory in chunks of at
            // most 8192 bytes.
            for (int l_read = l_in.read(l_buffer); l_read > 0; l_read = l_in.read(l_buffer)) {
                l_body.write(l_buffer, 0, l_read);
            }
        } catch (IOException l_ioe) {
            throw new StorageServerIOException("WebdavLogic:230", l_ioe, p_context);
        }
        return l_body.toByteArray();
    }

    /**
     * COPY, or MOVE: the copy, then the source deleted. The target is replaced unless
     * "Overwrite: F" is sent.
     */
    private static void doCopyOrMove(ContextImpl p_context, WebdavRequest p_request, boolean p_move, WebdavStatusImpl p_status)
        throws BridelinException {
        String l_name = p_request.getEntryName();
        // Throws InvalidRequestException when the Destination header is missing or lies outside
        // the prefix, before any status is set.
        String l_destination = p_request.getDestinationName();
        File l_folder = p_context.getVirtualServer().getFolder();
        final File l_source = new File(l_folder, l_name);
        final File l_target = new File(l_folder, l_destination);
        // Measured before any change is registered, so it reflects the disk as the request found
        // it.
        final boolean l_replace = l_target.exists();
        HttpServletRequest l_req = p_context.getHttpServletRequest();
        if (!l_source.exists()) {
            p_status.setStatus(HttpServletResponse.SC_NOT_FOUND);
        } else if (FileSystemUtil.isSelfOrBelow(l_destination, l_name)) {
            p_status.setStatus(HttpServletResponse.SC_FORBIDDEN);
        } else if (l_replace && "F".equals(l_req.getHeader("Overwrite"))) {
            p_status.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
        } else if (isMissingParentOrLocked(p_context, l_destination, p_status)) {
            return;
        } else if (p_move && isLocked(p_context, l_name, l_req.getHeader("If"))) {
            p_status.setStatus(SC_LOCKED);
        } else {
            // The status depends on whether the target existed: 204 when replaced, 201 when new.
            p_status.setStatus(l_replace ? HttpServletResponse.SC_NO_CONTENT : HttpServletResponse.SC_CREATED);
            if (l_replace) {
                // Changes are registered in the order: delete target, copy, delete source; a
                // folder target replaced by a file is removed whole first.
                addDelete(p_context, l_destination, l_target);
            }
            p_context.addChange(new ContextImpl.Change(l_destination) {
                public void apply() throws IOException {
                    FileSystem.copy(l_source, l_target);
                }
            });
            if (p_move) {
                // addDelete also drops the source's locks, so a moved file leaves no lock behind
                // on its old name.
                addDelete(p_context, l_name, l_source);
            }
        }
    }

    /**
     * PROPFIND: the entry and, by the Depth header, its readable members, with the same
     * properties for each.
     */
    private static void doPropfind(ContextImpl p_context, String p_name, WebdavStatusImpl p_status)
        throws BridelinException {
        // true lets a locked unmapped name be found and reported like an entry.
        FileSystemEntry l_entry = findReadableEntry(p_context, p_name, true, p_status);
        if (l_entry == null) {
            return;
        }
        String l_depth = p_context.getHttpServletRequest().getHeader("Depth");
        FileSystemEntry[] l_members = new FileSystemEntry[0];
        // Depth "0" lists only the entry; "1" passes false, and any other value, absent or
        // infinity, passes true; the tests show a request without Depth reaching /pf/sub/c.txt.
        if (l_entry instanceof FileSystemDirectory && !"0".equals(l_depth)) {
            l_members = ((FileSystemDirectory) l_entry).getReadableDirectoryContents(!"1".equals(l_depth));
        }
        // The HTTP date form in GMT; Locale.US keeps day and month names in English whatever the
        // server's locale.
        SimpleDateFormat l_dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        l_dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuffer l_xml = new StringBuffer("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:multistatus xmlns:D=\"DAV:\">\n");
        // Starting at -1 reports the entry itself before its members.
        for (int i = -1; i < l_members.length; i++) {
            FileSystemEntry l_member = i < 0 ? l_entry : l_members[i];
            boolean l_isFolder = l_member instanceof FileSystemDirectory;
            // Names are escaped for the URL, e.g. "a b.txt" becomes a%20b.txt.
            String l_href = p_context.getOutPrefix() + ServletUtil.string2HttpSafe(l_member.getName());
            l_xml.append("<D:response><D:href>").append(l_href);
            // Folders always end in a slash, so /pf gives /webdav/pf/.
            l_xml.append(l_isFolder && !l_href.endsWith("/") ? "/" : "").append("</D:href><D:propstat><D:prop>");
            l_xml.append("<D:displayname>").append(escapeXml(FileSystemUtil.getBaseName(l_member.getName()))).append("</D:displayname>");
            l_xml.append("<D:resourcetype>").append(l_isFolder ? "<D:collection/>" : "").append("</D:resourcetype>");
            // Only files carry a length; folders and other entries get none.
            if (l_member instanceof FileSystemFile) {
                l_xml.append("<D:getcontentlength>").append(l_member.getEntrySize()).append("</D:getcontentlength>");
            }
            l_xml.append("<D:getlastmodified>").append(l_dateFormat.format(l_member.getLastUpdateTimestamp()));
            // Every listed member is reported with one 200 propstat holding all its properties.
            l_xml.append("</D:getlastmodified></D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n");
        }
        l_xml.append("</D:multistatus>\n");
        p_status.setStatus(SC_MULTI_STATUS);
        p_status.setBody(p_context, XML, l_xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * LOCK: an exclusive write lock for the Timeout header's seconds (none: infinite). On an
     * unmapped name it makes a lock-null resource.
     */
    private static void doLock(final ContextImpl p_context, String p_name, WebdavStatusImpl p_status)
        throws BridelinException {
        // Only an unmapped name whose parent is no folder gets 409; an unmapped name under a
        // folder goes on to become a lock-null resource.
        if (!new File(p_context.getVirtualServer().getFolder(), p_name).exists() && !hasParentFolder(p_context, p_name)) {
            p_status.setStatus(HttpServletResponse.SC_CONFLICT);
        } else if (isLocked(p_context, p_name, null)) {
            p_status.setStatus(SC_LOCKED);
        } else {
            String l_timeout = p_context.getHttpServletRequest().getHeader("Timeout");
            long l_expires = Long.MAX_VALUE;
            String l_shownTimeout = "Infinite";
            // For "Second-600" the digits from index 7 give 600, the lock ends 600000 ms from now
            // and the reply shows Second-600; "Infinite" or no header leaves the lock unending.
            if (l_timeout != null && l_timeout.startsWith("Second-")) {
                int l_end = 7;
                while (l_end < l_timeout.length() && Character.isDigit(l_timeout.charAt(l_end))) {
                    l_end++;
                }
                long l_seconds = Long.parseLong(l_timeout.substring(7, l_end));
                l_expires = System.currentTimeMillis() + 1000 * l_seconds;
                l_shownTimeout = "Second-" + l_seconds;
            }
            // Each lock gets its own token from a random UUID.
            final FileSystem.Lock l_lock = new FileSystem.Lock(p_name, "opaquelocktoken:" + UUID.randomUUID(), l_expires);
            // The lock is stored only on commit, while the token header and body are set now.
            p_context.addChange(new ContextImpl.Change(p_name) {
                public void apply() {
                    FileSystem.putLock(p_context.getVirtualServer(), l_lock);
                }
            });
            p_status.getResponse().setHeader("Lock-Token", "<" + l_lock.m_token + ">");
            // The request body is not read: the reply always describes an exclusive write lock of
            // depth infinity.
            String l_xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<D:prop xmlns:D=\"DAV:\"><D:lockdiscovery><D:activelock>"
                + "<D:locktype><D:write/></D:locktype><D:lockscope><D:exclusive/></D:lockscope><D:depth>infinity</D:depth>"
                + "<D:timeout>" + l_shownTimeout + "</D:timeout><D:locktoken><D:href>" + l_lock.m_token
                + "</D:href></D:locktoken></D:activelock></D:lockdiscovery></D:prop>\n";
            p_status.setBody(p_context, XML, l_xml.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String escapeXml(String p_text) {
        // "&" is replaced first so the "&" of the entities made afterwards is not escaped again.
        return p_text.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }
}
