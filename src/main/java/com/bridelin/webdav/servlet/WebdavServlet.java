/*
 * Handles one WebDAV request from start to finish. service first checks availability and wraps the
 * request. setup then turns the virtual server and ticket into an HTTPContext, dispatchMethod runs
 * the WebDAV operation, and sendAndCommit ends the context's transaction before sending the
 * status. The HTTPContext is the transaction state shared by these calls, and service rolls it
 * back in a finally block once setup has returned one. A bad request or an unknown server gets an
 * HTML error page from sendError, and other failures end in a 500 status.
 */
package com.bridelin.webdav.servlet;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.BridelinHttpServlet;
import com.bridelin.security.api.ContextFactory;
import com.bridelin.security.api.HTTPContext;
import com.bridelin.security.api.PrepareException;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.Parameters;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.util.XSSLog;
import com.bridelin.util.api.ServletUtil;
import com.bridelin.webdav.WebdavStatusImpl;
import com.bridelin.webdav.api.WebdavLogic;
import com.bridelin.webdav.api.WebdavRequest;
import com.bridelin.webdav.api.WebdavStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * WebdavServlet.  Servlet handling WebDAV requests.
 */
public class WebdavServlet extends BridelinHttpServlet {

    /**
     * Returns a short description of this servlet
     */
    public String getServletInfo() {

	return "WebDAV Interface";
    }

    /**
     * Service a request
     */
    protected void service(HttpServletRequest p_req, HttpServletResponse p_res) 
	throws ServletException, IOException {

      if(!checkWFSAvailability( p_res)) {
        return;
      }
      
      // create a "fixed" HttpServletRequest that will work with web folders
      // if this is a web folders user in a non UTF8 locale
      p_req = NonUTF8WebFoldersHttpServletRequest.getNonUTF8WebFoldersHttpServletRequest(p_req);
      // The method-rewrite factory receives the result of the line above, which may be the
      // encoding-fixed request rather than the original one.
      p_req = DavMethodRewriteHttpServletRequest.getDavMethodRewriteHttpServletRequest(p_req);
	
        if( XSSLog.m_bWebDavTrace) {
          String l_userAgent = p_req.getHeader("User-Agent");
          if( l_userAgent == null) {
            l_userAgent = "unknown client";
          } else {
            l_userAgent = "client '" + l_userAgent + "'";
          }
  	// This runs after wrapping, so when the encoding wrapper applies, the logged URI is the
  	// re-escaped one.
  	XSSLog.log( 29, "WebdavServlet:96", p_req.getMethod() + " request to '" + p_req.getRequestURI() + "' on " + p_req.getServerName() + ":" + p_req.getServerPort() + " from " + l_userAgent);
        }

        HTTPContext l_context = null;
	
	try {
          try {
    	    l_context = setup(p_req, p_res);
            // setup returns null only after it has already sent a 404 for an unknown virtual
            // server, so nothing more is written here.
            if( l_context == null) {
              return;
            }
            
	    dispatchMethod( l_context);	    
  	  } finally {
  	    if( l_context != null) {
              // if we make it to this line and context is not closed
              // then something threw an exception that escaped (unlikely, but possible)
	      l_context.rollbackContext();
  	    }
  	  }
          
        } catch( InvalidRequestException l_ire) {
            if( XSSLog.m_bWebDavTrace) {
              XSSLog.log( 29, "WebdavServlet:181", "Invalid Request or other request problem handled by " +
                          "WebdavServlet", l_ire.getMessage());
            }
            // This catch must stay ahead of the BridelinException catch. setup rethrows
            // InvalidRequestException as that type, so it is a subclass, and here it becomes a 400
            // page carrying the escaped message.
            sendError( p_res, HttpServletResponse.SC_BAD_REQUEST, "400_BADLY_FORMATTED_REQUEST", l_ire.getMessage());
	} catch( BridelinException l_xe) {
  	  // Other BridelinExceptions only log and set a 500 status, with no body. ServletException and
  	  // IOException are not caught and reach the container.
  	  p_res.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
	  XSSLog.logException( 31, "WebdavServlet:189", l_xe);
	}
    } // service
    
    /**
     * GET goes through doGetWithCommit and every other method name goes through doWebdavMethod.
     * Either way, the resulting status is passed to sendAndCommit. l_headers is given to both
     * calls but is not read again here.
     */
    protected void dispatchMethod( HTTPContext p_context)
        throws IOException, ServletException, BridelinException {
        
        String l_method = p_context.getHttpServletRequest().getMethod();
        Properties l_headers = new Properties();
        WebdavStatus l_return = null;
              
        WebdavRequest l_wdReq = WebdavLogic.createWebdavRequest( p_context, getServletContext());
        
        // special case handling for GET which commits context                      
        if( l_method.equals( "GET")) {
          l_return = WebdavLogic.doGetWithCommit( p_context, l_wdReq, l_headers);
        } else {
          l_return = WebdavLogic.doWebdavMethod( p_context, l_wdReq, l_method, l_headers);
        }
        
        sendAndCommit( p_context.getHttpServletResponse(), p_context, l_return);
    }
   
    /**
     * p_return must be a WebdavStatusImpl whenever commit or rollback throws, because both failure
     * paths cast it.
     */
    protected void sendAndCommit( HttpServletResponse p_res, HTTPContext p_context, WebdavStatus p_return) {
    
      try {
      
        // try to commit the transaction   
        try {
          if( p_return.isError()) {
            p_context.rollbackContext();
          }
          else {
            p_context.commitContext();
          }          
        } catch( BridelinException l_xe) {
            VetoEventException l_vetoEventException = null;
            // The first VetoEventException among the PrepareException's elements is used. For
            // elements [other, vetoA, vetoB] the result is vetoA, and a null element array is
            // treated as empty.
            if( l_xe instanceof PrepareException) {
                PrepareException l_prepareExeption = (PrepareException) l_xe;
                Exception[] l_prepareExeptionList = l_prepareExeption.elements();
                if( l_prepareExeptionList == null) {
                    l_prepareExeptionList = new Exception[0];
                }
                for( int i = 0; i < l_prepareExeptionList.length; i++) {
                    if( l_prepareExeptionList[i] instanceof VetoEventException) {
                        l_vetoEventException = (VetoEventException) l_prepareExeptionList[i];
                        break;
                    }
                }
            }
            else if( l_xe instanceof VetoEventException) {
                l_vetoEventException = (VetoEventException) l_xe;
            }
            if( l_vetoEventException != null) {
                ((WebdavStatusImpl) p_return).doVetoEventException( p_context, l_vetoEventException);
            }
            else {
          // HTTPContext may not be valid at this point, but we will make
          // one last attempt to send the "500" response
          XSSLog.logException( 31, "Throwing a 500 error", l_xe);
          ((WebdavStatusImpl) p_return).doError( p_context, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Committing this request failed.");
            }
          }
        
        // This runs after both the normal path and the failed-commit path, so the client receives
        // the status as it may have been replaced above.
        p_return.send( p_context);
        
      } catch( BridelinException l_xe) {
          // Reached when send, doVetoEventException or doError throws. Rollback is tried again,
          // and anything it throws is swallowed so that logging and the 500 still happen.
          if( p_context != null) {
              try{p_context.rollbackContext();}catch( Exception l_e) {}
          }
          
          // StorageServerIOException is logged at level 30, and only when that level is enabled.
          // Every other failure is logged at level 31.
          if( l_xe instanceof StorageServerIOException) {
              if( XSSLog.isEnabled( 30)) {
                XSSLog.logException( 30, "WebdavServlet:256", l_xe);
              }
          } else {
              XSSLog.logException( 31,"WebdavServlet:327", 
              "Failure to commit or rollback context", l_xe);
          }
          
          // A 500 can only be sent while the response is uncommitted, so if send already committed
          // output the error is dropped. Exceptions from sendError are ignored.
          try{if( !p_res.isCommitted()){
              p_res.sendError( HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            } } catch( Exception l_e) {}
      }
    }


    /**
     *
     *  Do some initial setup on the request: find the virtual server and the ticket, and create the context
     *
     *  Returns null (after sending a 404) if no virtual server matches the request, else the HTTPContext
     */
    private HTTPContext setup(HttpServletRequest p_req, HttpServletResponse p_res) 
        throws ServletException, InvalidRequestException, IOException {

        // check servername + port # in request to see if it matches a virtual server
	VirtualServer l_server = NetworkAddress.findVirtualServer( p_req);

	if (l_server==null) {
            sendError( p_res, HttpServletResponse.SC_NOT_FOUND, "404_NOT_FOUND", "");
            if (XSSLog.m_bInfo)
                XSSLog.log(30,"WebdavServlet:122","Rejected request with host header identifying unknown virtual server: " + p_req.getHeader("Host"));
	    return null;
	}    
		
	// The ticket is looked up as the ticket parameter, then the Ticket header, then the XY_tid
	// cookie, and the first non-null value wins.
	String l_ticketID = p_req.getParameter("ticket");
        
	if (l_ticketID == null)
          l_ticketID = p_req.getHeader("Ticket");
        
	if (l_ticketID == null) {
          l_ticketID = ServletUtil.getCookie(p_req, "XY_tid", null); 
        }

	if (l_ticketID == null) {
          l_ticketID = "";
        } 
        else {
          if (XSSLog.m_bWebDavTrace) XSSLog.log(29,"WebdavServlet:142","Ticket found on request");
        }
        
        Properties l_prop = new Properties();
        l_prop.put( "Bridelin.Logger.IPAddress", p_req.getRemoteAddr());
        // The prefix chooses the property key and is stripped: s_42 becomes ShortID 42 and t_ab
        // becomes GroupKey ab. Any other value, including the empty one used when no ticket was
        // found, is stored whole as TicketID.
        if( l_ticketID.startsWith( "s_")) {
          l_prop.put( "Bridelin.DirectoryTicket.ShortID", l_ticketID.substring(2));
        } else if( l_ticketID.startsWith( "t_")) {
          l_prop.put( "Bridelin.DirectoryTicket.GroupKey", l_ticketID.substring(2));
        } else {
          l_prop.put( "Bridelin.Ticket.TicketID", l_ticketID);
        }
        
	try {
	    return ContextFactory.create( p_req, p_res, l_prop, Parameters.getWebdavServletInPrefix(), Parameters.getWebdavServletOutPrefix());
	} catch (BridelinException l_xe) {
          // InvalidRequestException is passed through unchanged so that service answers 400. Every
          // other failure becomes a ServletException that carries only the message.
          if( l_xe instanceof InvalidRequestException) {
              throw (InvalidRequestException) l_xe;
          }
          else{
                throw new ServletException("WebdavServlet:119 - Could not get initial context for request.  Root cause: " + l_xe.getMessage());
	    }
        }
    }

    private void sendError( HttpServletResponse p_res, int p_error, String p_translatedMessage, String p_extraMessage)
        throws IOException {
        
        p_res.setStatus( p_error);
        ByteArrayOutputStream l_bytes = new ByteArrayOutputStream( 1024);
        // Autoflush makes each println push the encoded bytes into l_bytes, so l_bytes.size()
        // already counts the whole UTF-8 body when Content-Length is set.
        PrintWriter l_out = new PrintWriter( new OutputStreamWriter( l_bytes, "UTF8"), true);
        // p_translatedMessage is a bundle key, looked up for both the title and the body. Only
        // p_extraMessage can come from the request, and only it is escaped.
        MessageBundle l_msgBun = MessageBundleFactory.getDefaultMessageBundle( "com.bridelin.storageServer.messages.Common");
        l_out.println( "<html><title>" + l_msgBun.getString( p_translatedMessage) + "</title><body>");
        l_out.println( l_msgBun.getString( p_translatedMessage));
        l_out.println("<p><p>" + escapeHtml( p_extraMessage));
        l_out.println( "</body></html>");
        
        p_res.setContentType( "text/html; charset=UTF-8");
        p_res.setContentLength( l_bytes.size());
        // The body is written only after status, type and exact length are set, and flushBuffer
        // then sends it.
        l_bytes.writeTo( p_res.getOutputStream());
        p_res.flushBuffer();        
    }

    // escapes HTML markup characters so request data can't inject markup into the error page
    private static String escapeHtml( String p_text) {
        // Null is returned as null. Each of the five markup characters becomes an entity and other
        // characters copy through, so O'<b> becomes O&#39;&lt;b&gt;.
        if( p_text == null) {
            return p_text;
        }
        StringBuffer l_out = new StringBuffer( p_text.length());
        for( int i = 0; i < p_text.length(); i++) {
            char l_c = p_text.charAt( i);
            switch( l_c) {
              case '<': l_out.append( "&lt;"); break;
              case '>': l_out.append( "&gt;"); break;
              case '&': l_out.append( "&amp;"); break;
              case '"': l_out.append( "&quot;"); break;
              case '\'': l_out.append( "&#39;"); break;
              default: l_out.append( l_c);
            }
        }
        return l_out.toString();
    }

static {ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/webdav/servlet/WebdavServlet.java,v 51.2 2007/01/22 19:39:54 devuser2 Exp $");}
}
