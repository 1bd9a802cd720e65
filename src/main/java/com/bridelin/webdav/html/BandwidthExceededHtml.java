/*
 * Renders a localized bandwidth-exceeded message for one file name into an in-memory UTF-8 buffer,
 * then copies it to the given stream and returns 403 Forbidden for the caller to use as the HTTP
 * status. escapeHtml makes the file name safe for HTML before it is formatted into the user's
 * server message bundle text. Each failure is rethrown as a StorageServerException or
 * StorageServerIOException.
 */
package com.bridelin.webdav.html;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.security.InternalUser;
import com.bridelin.security.api.Context;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletResponse;

public class BandwidthExceededHtml {

	static 
	{
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/webdav/html/BandwidthExceededHtml.java,v 51.0 2005/11/03 01:56:52 cvsuser1 Exp $");
	}

	public static int print(OutputStream p_outStream,Context p_context,String p_fileName)
		throws StorageServerException {
		// Building the page in memory first means nothing reaches p_outStream if the message
		// lookup fails.
		ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024);
		
		PrintWriter l_out;

		try {
			// output is always written as UTF-8
			l_out = new PrintWriter(new OutputStreamWriter(l_bytes,"UTF8"),true);
		} catch ( UnsupportedEncodingException uee ) {
			throw new StorageServerException("BandwidthExceededHtml:10",uee,p_context);
		}

		try {
			InternalUser l_user = new InternalUser(p_context.getContextUser());
			MessageBundle l_messageBundle = l_user.getServerMessageBundle();
			// For example, a file named a<b&c.txt is passed to the format as a&lt;b&amp;c.txt.
			String l_output = l_messageBundle.getFormattedString("BANDWIDTH_EXCEEDED_FORMAT",escapeHtml(p_fileName));
			// The writer was created with autoflush, so println pushes the encoded characters into
			// l_bytes before writeTo copies them; without that flush the copy could be empty.
			l_out.println(l_output);
		} catch ( InternalException l_ie ) {
			throw new StorageServerException("BandwidthExceededHtml:77",p_context); 
		}
		
		try {
			l_bytes.writeTo(p_outStream);
		} catch (java.io.IOException l_ioe) {
			throw new StorageServerIOException("BandwidthExceededHtml:99",l_ioe,p_context);
		}

		// Only the status code is returned; no header or status is set on any response here, so
		// the caller must apply it.
		return HttpServletResponse.SC_FORBIDDEN;
	}

	// escapes characters that would otherwise be read as HTML markup
	private static String escapeHtml(String p_text)
	{
		// A null name stays null and is passed to getFormattedString unchanged.
		if (p_text == null)
			return null;
		StringBuffer l_buf = new StringBuffer(p_text.length());
		for (int i = 0; i < p_text.length(); i++)
		{
			char l_c = p_text.charAt(i);
			switch (l_c)
			{
				case '&': l_buf.append("&amp;"); break;
				case '<': l_buf.append("&lt;"); break;
				case '>': l_buf.append("&gt;"); break;
				case '"': l_buf.append("&quot;"); break;
				case '\'': l_buf.append("&#39;"); break;
				default: l_buf.append(l_c);
			}
		}
		return l_buf.toString();
	}

	/**
	 * The private constructor means the class is used only through its static print method.
	 */
	private BandwidthExceededHtml()
	{
	}
}
