package com.bridelin.webdav.servlet;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.HTTPContext;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.webdav.WebdavRequestImpl;
import com.bridelin.webdav.api.WebdavLogic;
import com.bridelin.webdav.api.WebdavStatus;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

/**
 * This class provides a servlet with the WebDAV methods turned off; i.e., 
 * the servlet is read-only.  Only GET and HEAD are served; OPTIONS reports
 * the allowed methods and every other method is answered with 501.
 **/

public class NoWebdavServlet extends WebdavServlet
{
	static 
	{
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/webdav/servlet/NoWebdavServlet.java,v 51.1 2005/12/06 18:37:40 cvsuser1 Exp $");
	}

	/**
	 * Dispatches a servlet method call to the WebDAV logic.
	 *
	 * @param p_context The HTTP context of this request.
	 *
	 **/
	protected void dispatchMethod(HTTPContext p_context)
		throws InvalidRequestException, BridelinException, IOException 
	{
		String l_method = p_context.getHttpServletRequest().getMethod();
		Properties l_headers = new Properties();
		HttpServletResponse l_resp = p_context.getHttpServletResponse();
		WebdavRequestImpl l_wdReq = new WebdavRequestImpl(p_context, getServletContext(), false);

		// Ignore PUTs, MKDIRs, COPYs, DELETEs, LOCKs, and all the other
		// WebDAV extensions.
		if (l_method.equals("GET") || l_method.equals("HEAD")) 
		{
			WebdavStatus l_return = null;
			// GET goes through doGetWithCommit, while HEAD goes through the general
			// doWebdavMethod.
			if (l_method.equals("GET"))
				l_return = WebdavLogic.doGetWithCommit(p_context, l_wdReq, l_headers);
			else
				l_return = WebdavLogic.doWebdavMethod(p_context, l_wdReq, l_method, l_headers);
			sendAndCommit(l_resp, p_context, l_return);
		} 
		else if (l_method.equals("OPTIONS")) 
		{
			// OPTIONS is answered here with 200 and an empty body, without going through
			// WebdavLogic.
			l_resp.setContentType("text/html");
			l_resp.setHeader("Allow", "GET, HEAD, OPTIONS");
			l_resp.setStatus(HttpServletResponse.SC_OK);
			l_resp.setContentLength(0);
			l_resp.flushBuffer();
		} 
		else 
		{
			// Method names are compared case-sensitively, so a lowercase "get" also ends up here
			// with 501 and an empty body.
			l_resp.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
			l_resp.setContentLength(0);
			l_resp.flushBuffer();
		}
	}
}
