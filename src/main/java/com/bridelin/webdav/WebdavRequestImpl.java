/*
 * Turns an HTTP request into the storage's terms. The constructor strips the context path and the
 * in prefix from the request URI to get the entry name, then looks up a content type by the name's
 * base name in the servlet context's mime map, falling back to application/octet-stream.
 * getDestinationName reduces the Destination header to a path and runs it through the same
 * toEntryName, so source and destination names follow one rule. The read-write flag is only held
 * and reported.
 */
package com.bridelin.webdav;

import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.HTTPContext;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.api.WebdavRequest;

import java.nio.charset.StandardCharsets;

import javax.servlet.ServletContext;

/**
 * A WebDAV request: entry names are the request URI less the context path and the in prefix,
 * with the escapes of their UTF-8 bytes decoded.
 */
public class WebdavRequestImpl implements WebdavRequest {

    private HTTPContext m_context;
    /**
     * Always begins with a slash and never ends with one, except the root folder, which is "/".
     */
    private String m_entryName;
    private String m_contentType;
    /**
     * Set once by the creator; WebdavLogic answers every changing method with 403 when this is
     * false.
     */
    private boolean m_readWrite;

    public WebdavRequestImpl(HTTPContext p_context, ServletContext p_servletContext, boolean p_readWrite)
        throws InvalidRequestException {
        m_context = p_context;
        m_readWrite = p_readWrite;
        // toEntryName throws InvalidRequestException for a URI outside the prefix, so no request
        // object exists for such a URI.
        m_entryName = toEntryName(p_context.getHttpServletRequest().getRequestURI());
        // The lookup uses only the base name, so a/b.txt and c/b.txt get the same type; the folder
        // part plays no part.
        m_contentType = p_servletContext.getMimeType(FileSystemUtil.getBaseName(m_entryName));
        if (m_contentType == null) {
            m_contentType = "application/octet-stream";
        }
    }

    public String getEntryName() {
        return m_entryName;
    }

    /**
     * The Destination header is a full URL or a path.
     */
    public String getDestinationName() throws InvalidRequestException {
        String l_destination = m_context.getHttpServletRequest().getHeader("Destination");
        if (l_destination == null) {
            throw new InvalidRequestException("The request has no Destination header.");
        }
        int l_host = l_destination.indexOf("//");
        if (l_host >= 0) {
            int l_path = l_destination.indexOf('/', l_host + 2);
            l_destination = l_path < 0 ? "/" : l_destination.substring(l_path);
        }
        return toEntryName(l_destination);
    }

    public String getContentType() {
        return m_contentType;
    }

    public boolean isReadWrite() {
        return m_readWrite;
    }

    private String toEntryName(String p_uri) throws InvalidRequestException {
        // The prefix needs the context to be a ContextImpl; for context path "" and in prefix
        // "/webdav" a URI must start with "/webdav".
        String l_prefix = m_context.getHttpServletRequest().getContextPath() + ((ContextImpl) m_context).getInPrefix();
        if (!p_uri.startsWith(l_prefix)) {
            throw new InvalidRequestException(p_uri + " is not under " + l_prefix);
        }
        // Where each escape decoded to one char of that byte's value, re-reading the chars as
        // ISO-8859-1 bytes and decoding them as UTF-8 joins multibyte characters, e.g. %C3%A4
        // gives chars C3 and A4, then bytes C3 A4, then one character.
        String l_name = ServletUtil.httpSafe2String(p_uri.substring(l_prefix.length()));
        l_name = new String(l_name.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        // "/a/" and "/a//" both become "/a", so a trailing slash never makes a second name for one
        // entry.
        while (l_name.endsWith("/")) {
            l_name = l_name.substring(0, l_name.length() - 1);
        }
        // An empty remainder, as for the root URI, becomes "/".
        return l_name.startsWith("/") ? l_name : "/" + l_name;
    }
}
