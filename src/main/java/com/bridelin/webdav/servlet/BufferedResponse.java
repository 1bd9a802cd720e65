/*
 * Collects a servlet response in memory (status, headers, cookies and body bytes) and replays it
 * onto the wrapped HttpServletResponse when send() is called. Callers set status and headers,
 * write the body through one of getOutputStream or getWriter, then call send() to emit cookies,
 * status, headers, Content-Length and the body, in that order. Content-Length and the content-type
 * flag are tracked outside m_headers, so containsHeader can report whether they were set
 * explicitly.
 */
package com.bridelin.webdav.servlet;

import com.bridelin.common.api.ClassVersionCache;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * <i>Internal class; don't call directly</i><br><br>
 * Used by standard Bridelin WebDAV implmentation to hold data between processing a WebDAV command and rendering the response.
 **/
public class BufferedResponse implements HttpServletResponse {

	static 
	{
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/webdav/servlet/BufferedResponse.java,v 51.0 2005/11/03 01:56:58 cvsuser1 Exp $");
	}

	/**
	 * The wrapped response, which receives everything in send(); only the lowercase encodeUrl and
	 * encodeRedirectUrl use it earlier.
	 */
	private HttpServletResponse m_res;
	private Vector m_cookies;
	private Hashtable m_headers;
	private int m_statusCode;
	/**
	 * Created by the first getOutputStream or getWriter call; once it is non-null, any further
	 * call to either method throws.
	 */
	private WebdavServletOutputStream m_bytes;
	private PrintWriter m_writer;
	/**
	 * Used by send() only when m_contentLengthSet is true; otherwise send() replaces it with the
	 * number of bytes written.
	 */
	private int m_contentLength;
	private boolean m_contentLengthSet;
	private boolean m_contentTypeSet;

	public BufferedResponse(HttpServletResponse p_res) {
		m_res = p_res;
		m_headers = new Hashtable(15);
		m_contentLength = 0;
		setContentType("text/plain");
		m_statusCode = HttpServletResponse.SC_OK;
		m_contentLengthSet = false;
		// The flag is cleared after the default text/plain was stored, so
		// containsHeader("Content-Type") answers false until a caller sets a type, although send()
		// still emits text/plain.
		m_contentTypeSet = false;
	}

	public String getCharacterEncoding() {
		return m_encoding;
	}

	public void setCharacterEncoding(String p_encoding) {
		m_encoding = p_encoding;
	}

	public ServletOutputStream getOutputStream()
		throws IOException {
		if ( m_bytes == null ) {
			m_bytes = new WebdavServletOutputStream();
			return m_bytes;
		} else {
			// A second call, or a call after getWriter, fails, so the body always has a single
			// source.
			throw new IOException();		
		}
	}

	public PrintWriter getWriter() throws IOException {
		if ( m_bytes == null ) {
			m_bytes = new WebdavServletOutputStream();
			// The writer takes m_encoding when it is created. Calling setCharacterEncoding
			// afterwards does not change it. send() flushes it.
			m_writer = new PrintWriter(new OutputStreamWriter(m_bytes,m_encoding),
										  true);
			return m_writer;
		} else {
			throw new IOException();
		}
	}

	public void setContentLength(int p_len) {
		m_contentLength = p_len;
		m_contentLengthSet = true;
	}

	public void setContentType(String p_type) {
		// Content-Type lives in m_headers and is sent by send() together with the other string
		// headers.
		m_headers.put("Content-Type",p_type);
		m_contentTypeSet = true;
	}

	public String getContentType() {
		return (String)m_headers.get("Content-Type");
	}

	public void setBufferSize(int p_size) {
		throw new RuntimeException("Need to reimplement your version of BufferedResponse");
	}

	public int getBufferSize() {
		throw new RuntimeException("Need to reimplement your version of BufferedResponse");
	}

	public void flushBuffer() throws IOException {
		throw new RuntimeException("Need to reimplement your version of BufferedResponse");
	}

	public boolean isCommitted() {
		throw new RuntimeException("Need to reimplement your version of BufferedResponse");
	}

	public void reset() {
		throw new RuntimeException("Need to reimplement your version of BufferedResponse");
	}

	public void resetBuffer() {
		throw new RuntimeException("Need to reimplement your version of BufferedResponse");
	}

	public void setLocale(Locale p_locale) {
		throw new RuntimeException("Need to reimplement your version of BufferedResponse");
	}

	public Locale getLocale() {
		throw new RuntimeException("Need to reimplement your version of BufferedResponse");
	}

	public void addCookie(Cookie p_cookie) {
		if ( m_cookies == null ) {
			m_cookies = new Vector(5);		
		}
		m_cookies.addElement(p_cookie);
	}

	public boolean containsHeader(String p_name) {
		// Content-Length is never put in m_headers, so its flag is the only record that it was
		// set.
		if ( p_name.equals("Content-Length") ) {
			return m_contentLengthSet;
		}
		if ( p_name.equals("Content-Type") ) {
			return m_contentTypeSet;
		}
		return m_headers.containsKey(p_name);
	}

	public String encodeRedirectUrl(String p_url) {
		return m_res.encodeRedirectURL(p_url);
	}

	public String encodeUrl(String p_url) {
		return m_res.encodeURL(p_url);
	}

	public void sendError(int p_sc) throws IOException {
		m_statusCode = p_sc;
	}

	public void sendError(int p_sc,String p_msg) throws IOException {
		m_statusCode = p_sc;
	}

	public void sendRedirect(String p_location) throws IOException {
	}

	public void setDateHeader(String p_name,long p_date) {
		// Stored as a Long so that send() replays it through setDateHeader rather than setHeader.
		m_headers.put(p_name,new Long(p_date));
	}

	public void setHeader(String p_name,String p_value) {
		if ( p_name.equals("Content-Length") ) {
			// Routed through setContentLength, so a header such as Content-Length: 512 ends up in
			// m_contentLength and not in m_headers; Integer.valueOf throws NumberFormatException
			// for non-numeric text.
			setContentLength(Integer.valueOf(p_value).intValue());
		} else if ( p_name.equals("Content-Type") ) {
			setContentType(p_value);
		} else {
			m_headers.put(p_name,p_value);
		}
	}

	public void setIntHeader(String p_name,int p_value) {
		if ( p_name.equals("Content-Length") ) {
			setContentLength(p_value);
		} else {
			// Stored as an Integer so that send() replays it through setIntHeader.
			m_headers.put(p_name,new Integer(p_value));
		}
	}

	public void setStatus(int p_sc) {
		m_statusCode = p_sc;
	}

	public void setStatus(int p_sc,String p_msg) {
		m_statusCode = p_sc;
	}

	public String encodeURL(String p_url) {
		throw new RuntimeException("Need to reemplement your version of BufferedResponse");
	}

	public String encodeRedirectURL(String p_url) {
		throw new RuntimeException("Need to reemplement your version of BufferedResponse");
	}

	public void addDateHeader(String p_name,long p_date) {
		throw new RuntimeException("Need to reemplement your version of BufferedResponse");
	}

	public void addHeader(String p_name,String p_value) {
		throw new RuntimeException("Need to reemplement your version of BufferedResponse");
	}

	public void addIntHeader(String p_name,int p_value) {
		throw new RuntimeException("Need to reemplement your version of BufferedResponse");
	}

	public void send() throws IOException {
		// Cookies, status and headers all go to m_res before any body byte is written.
		if ( m_cookies != null ) {
			Enumeration l_e = m_cookies.elements();
			while (l_e.hasMoreElements()) {
				m_res.addCookie((Cookie)l_e.nextElement());
			}
		}

		m_res.setStatus(m_statusCode);
		// Hashtable enumeration order is unspecified, so the headers reach m_res in no fixed
		// order.
		Enumeration l_e = m_headers.keys();
		while (l_e.hasMoreElements()) {
			String l_key = (String)l_e.nextElement();
			Object l_value = m_headers.get(l_key);
			if ( l_value instanceof String ) {
				m_res.setHeader(l_key,(String)l_value);
			} else if ( l_value instanceof Long ) {
				m_res.setDateHeader(l_key,((Long)l_value).longValue());
			} else if ( l_value instanceof Integer ) {
				m_res.setIntHeader(l_key,((Integer)l_value).intValue());
			}
		}
		if ( m_writer != null ) {
			// Flushing first pushes characters still held by the writer's encoder into m_bytes, so
			// the size measured next includes them.
			m_writer.flush();
		}
		// Content-Length is always sent: the length that was set, else the number of bytes written.
		if ( !m_contentLengthSet && m_bytes != null ) {
			// For example, with no explicit length and 300 bytes written, Content-Length is 300;
			// an explicit setContentLength(100) wins even if 300 bytes were written; with no body
			// and no explicit length, 0 is sent.
			m_contentLength = m_bytes.size();
		}
		m_res.setContentLength(m_contentLength);
		if ( m_bytes != null ) {
			// The body is copied only after all headers are set, because once the wrapped response
			// is committed, later header changes are ignored.
			m_bytes.writeTo(m_res.getOutputStream());
		}
		m_res.flushBuffer();
	}

	/**
	 * Field initializers run before the constructor body, so this UTF8 default is in place for
	 * getWriter even though it is declared at the end of the class.
	 */
	private String m_encoding = "UTF8";
}
