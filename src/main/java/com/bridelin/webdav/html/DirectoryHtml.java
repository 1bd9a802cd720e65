package com.bridelin.webdav.html;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.BridelinException;
import com.bridelin.fileSystem.RootDirectory;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.InternalUser;
import com.bridelin.security.api.Context;
import com.bridelin.security.api.UserBase;
import com.bridelin.security.api.BridelinServletContext;
import com.bridelin.storageServer.api.FileSystem;
import com.bridelin.storageServer.api.FileSystemDirectory;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemFile;
import com.bridelin.storageServer.api.FileSystemNullResource;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerException;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webui.WebuiUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <i>Internal class; don't call directly</i><br><br>
 * Renders a directory listing in HTML at the URL for the directory in WebDAV URI space. The directory is rendered as an HTML directory listing. Each entry in the directory is listed as an HTML link -- if the user clicks on the link, they will see a rendering of the directory entry.
 **/
public class DirectoryHtml {

	static 
	{
		ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/webdav/html/DirectoryHtml.java,v 51.1 2006/10/04 19:11:03 cvsuser2 Exp $");
	}


	/**
	 * Renders a directory listing in HTML as described above.
	 *
	 * @param p_directory The directory to render.
	 *
	 * @param p_context The HTTP context of this request.

	 * @return The HTTP status (e.g. HttpServletResponse.SC_OK, which means 200) suitable for return as the response in the WebDAV HTTP handler.
	 **/

	public static int print(FileSystemDirectory p_directory, BridelinServletContext p_context)
		throws BridelinException {

		HttpServletRequest l_req = p_context.getHttpServletRequest();
		HttpServletResponse l_res = p_context.getHttpServletResponse();

		// Status and content type are set before any output. The body is buffered so that its byte
		// length is known before anything is written.
		l_res.setStatus(HttpServletResponse.SC_OK);
		l_res.setContentType("text/html; charset=UTF-8");

		ByteArrayOutputStream l_bytes = new ByteArrayOutputStream(1024);
		
		PrintWriter l_out;

		try {
			// output is always written as UTF-8
			l_out = new PrintWriter(new OutputStreamWriter(l_bytes,"UTF8"),true);
		} catch ( UnsupportedEncodingException uee ) {
			throw new StorageServerException("DirectoryHtml:10",uee,p_directory.getContext());
		}

		String l_servletPath = Parameters.getWebdavServletOutPrefix();
		String l_direntName = p_directory.getName();
		Context l_context = p_directory.getContext();
		UserBase l_user = l_context.getContextUser();
		
		FileSystemEntry[] l_entries = null;
		MessageBundle l_messageBundle;
		DateFormat l_dateFormat;
		try
		{
			l_messageBundle = new InternalUser(l_user).getServerMessageBundle();
			l_dateFormat = l_user.getDateFormat();
			// The contents are read before the HEAD check, so a HEAD request still needs read
			// access and can fail in the same ways as GET.
			l_entries = p_directory.getReadableDirectoryContents(false);
		}
		catch(Exception l_e)
		{
			// StorageServerException passes through unchanged. Any other failure, including a
			// runtime exception, is wrapped.
			if(l_e instanceof StorageServerException)
				throw (StorageServerException)l_e;
			throw new StorageServerException("DirectoryHtml:109",l_e,l_context);
		}
		
		// For HEAD the buffer stays empty and no Content-Length is set, so only the status and
		// headers carry meaning.
		if ( !l_req.getMethod().equals("HEAD") ) {
				
			l_out.print("<HEAD><TITLE>");
			l_out.print(l_messageBundle.getString("INDEX_OF"));
			l_out.print(" ");
			// Names shown as text are HTML-escaped. Names used in links go through string2HttpSafe
			// instead.
			l_out.print(escapeHtml(l_direntName));
			l_out.println("/</TITLE></HEAD>");
			l_out.println("<HTML><BODY>");
			l_out.print("<H1>");
			l_out.print(l_messageBundle.getString("INDEX_OF"));
			l_out.print("&nbsp;");
			l_out.print(escapeHtml(l_direntName));
			l_out.println("/</H1>");

			// get the path name for the Web UI
			
			FileSystemEntry l_entry = FileSystem.getEntry(p_directory.getVirtualServer(), p_directory.getName(), false, l_context);
			String l_entryName = l_entry.getName();
			
			if(Parameters.isWebUIEnabled())
			{
				String l_webui = Parameters.getWebUIServletPath();
				// A null or empty Web UI path skips the launch link even when the Web UI is
				// enabled.
				if(l_webui!=null && !l_webui.equals(""))
				{
					String l_securityToken = WebuiUtil.getSecurityTokenNeverUse(p_context);
					l_out.print("<A HREF=");
					// The security token is passed to the Web UI as the stk query parameter.
					l_out.print(l_webui+ServletUtil.string2HttpSafe(l_entryName)+"?"+"stk"+"="+l_securityToken);
					l_out.print(">");
					l_out.print(l_messageBundle.getString("WEBUI_LAUNCH"));
					l_out.print("</A>");
					l_out.print("<BR>");
				}
			}
			
			l_out.print("<BR>"); //just to get some appropriate line spacing...
			l_out.println("<TABLE WIDTH=\"95%\">");
			l_out.print("<TR><TD WIDTH=\"50%\">");
			l_out.print(l_messageBundle.getString("NAME"));
			l_out.println("</TD>");
			l_out.print("<TD WIDTH=\"40%\">");
			l_out.print(l_messageBundle.getString("MODIFIED"));
			l_out.print("</TD>");
			l_out.print("<TD>");
			l_out.print(l_messageBundle.getString("SIZE"));
			l_out.println("</TD></TR>");
			l_out.println("<TR><TD COLSPAN=\"3\">");
			l_out.println("<HR ALIGN=LEFT WIDTH=\"100%\"></TD></TR>");
				
			String l_parentFullName = FileSystemUtil.getParentFullName(l_direntName);
			
			// if this is not the root directory, show the parent directory
			if ( !(p_directory instanceof RootDirectory) )
			{
				FileSystemEntry l_parentDir = null;
				
				// get the directory metadata to determine if allowed to read
				try
				{
					// findEntry may return null. The up link is then left out, just as it is for a
					// parent the user cannot read.
					l_parentDir = FileSystem.findEntry(p_directory.getVirtualServer(), l_parentFullName, false, l_context);
				}
				catch(BridelinException l_xe)
				{
					if(l_xe instanceof StorageServerException)
						throw (StorageServerException)l_xe;
					throw new StorageServerException("FileSystemStandardSecurityManager:1131",l_xe,l_context);
				}
				
				if(l_parentDir != null && ((ContextImpl)l_context).isEntryReadable(l_parentDir))
				{
					l_out.println("<TR><TD WIDTH=\"50%\">");
					l_out.print("<A HREF=");
					// link to the parent, relative to the servlet path
					String l_parentRelativeURI = l_servletPath+ServletUtil.string2HttpSafe(l_parentFullName);
					// Parent links always end with '/', so the parent is requested as a directory.
					if(!l_parentRelativeURI.endsWith("/"))
						l_parentRelativeURI += "/";
					l_out.print(l_parentRelativeURI);
					l_out.print(">");
					l_out.print(l_messageBundle.getString("UP_DIRECTORY"));
					l_out.print("</A></TD>");
					l_out.println("<TD WIDTH=\"40%\">");
					// Dates use the context user's own DateFormat.
					l_out.println(l_dateFormat.format(l_parentDir.getLastUpdateTimestamp()));
					l_out.println("</TD><TD>");
					l_out.println("</TD></TR>");
				}
			}
			
			for ( int i=0; i < l_entries.length; i++ ) {
				FileSystemEntry l_childEntry = l_entries[i]; 
				String l_childDirentName = l_childEntry.getName();
				// Null resources are left out of the listing entirely.
				if (!(l_entries[i] instanceof FileSystemNullResource))
				{
					l_out.println("<TR><TD WIDTH=\"50%\">");
					l_out.print("<A HREF=");
					l_out.print(l_servletPath);
					l_out.print(ServletUtil.string2HttpSafe(l_childDirentName));
					// Directories get a trailing '/' both in the link and, below, in the visible
					// name.
					if ( (l_entries[i] instanceof FileSystemDirectory) )
						l_out.print("/");
					l_out.print(">");
					// Only the base name is shown, while the link uses the full name.
					l_out.print(escapeHtml(FileSystemUtil.getBaseName(l_childDirentName)));
					if ( (l_entries[i] instanceof FileSystemDirectory) )
						l_out.print("/");
					l_out.println("</A></TD>");
					l_out.println("<TD WIDTH=\"40%\">");
					l_out.println(l_dateFormat.format(l_entries[i].getLastUpdateTimestamp()));
					l_out.println("</TD><TD>");
					// Only files get a size; the column stays empty for directories.
					if ( (l_entries[i] instanceof FileSystemFile) ) {
						l_out.println(l_entries[i].getEntrySize());
					}
					l_out.println("</TD></TR>");
				}
			}
			
			l_out.println("</TABLE>");
			l_out.println("</BODY>");
			l_out.println("</HTML>");

			// This is the byte count of the UTF-8 buffer, not the character count. Every line ends
			// in println, which has already flushed it into l_bytes.
			l_res.setContentLength(l_bytes.size());

		}

		try {
			// flushBuffer commits the response after the whole buffer is copied.
			l_bytes.writeTo(l_res.getOutputStream());
			l_res.flushBuffer();
		} catch (IOException l_ioe) {
			throw new StorageServerIOException("DirectoryHtml:99",l_ioe,l_context);
		}

		return HttpServletResponse.SC_OK;
	}

	// escapes characters that would otherwise be read as HTML markup
	private static String escapeHtml(String p_text)
	{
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

	private DirectoryHtml()
	{
		;
	}
}
