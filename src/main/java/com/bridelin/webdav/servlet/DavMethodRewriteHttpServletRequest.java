package com.bridelin.webdav.servlet;

import com.bridelin.common.api.ClassVersionCache;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wraps a request so that getMethod() returns the value of the
 * "Bridelin-Method" header instead of the HTTP method.
 */
public class DavMethodRewriteHttpServletRequest extends HttpServletRequestWrapper 
{
	static 
	{
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/webdav/servlet/DavMethodRewriteHttpServletRequest.java,v 51.0 2005/11/03 01:56:58 cvsuser1 Exp $");
	}


	private String m_method;

	private static final String BRIDELIN_METHOD = "Bridelin-Method";

	/** 
	 * If the request has a Bridelin-Method header, return a wrapper object
	 * that returns that header's value as the getMethod() value.
	 * Otherwise, return p_req.
	 */
	public static HttpServletRequest
	getDavMethodRewriteHttpServletRequest(HttpServletRequest p_req) 
	{
		// Any header value is used as the method as it stands, with no check against known method
		// names.
		String l_method = p_req.getHeader(BRIDELIN_METHOD);
		if (l_method != null) 
			return new DavMethodRewriteHttpServletRequest(p_req,l_method);
		else
			return p_req;
	}

	public String 
	getMethod() 
	{
		// Every other call is passed to the wrapped request; only getMethod differs.
		return m_method;
	}
	/**
	 * The constructor is private, so instances come only from the factory, which always passes a
	 * non-null method.
	 */
	private 
	DavMethodRewriteHttpServletRequest(HttpServletRequest p_req,
												  String p_method) 
	{
		super(p_req);
		m_method = p_method;
	}
}
