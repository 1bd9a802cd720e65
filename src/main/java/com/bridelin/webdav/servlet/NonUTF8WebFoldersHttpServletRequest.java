package com.bridelin.webdav.servlet;

import com.bridelin.common.api.ClassVersionCache;
import com.bridelin.util.api.ServletUtil;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Automatically detects "web folders" in non-UTF8 locales, and translates
 * the request URIs to UTF8 when needed.
 */
public class NonUTF8WebFoldersHttpServletRequest extends HttpServletRequestWrapper
{

  /**
   * Call this method to get a "special" HttpServletRequest if we need
   * one, else just get the existing one.  This must be called in order to
   * translate on the fly to UTF8
   */
  public static HttpServletRequest getNonUTF8WebFoldersHttpServletRequest(
                                    HttpServletRequest p_req )
  {
    //if this is a web folders request, do fancy stuff
    String l_userAgent = p_req.getHeader("User-Agent");
    // Only clients whose User-Agent begins with this exact prefix are wrapped. A missing header
    // leaves the request untouched.
    if( l_userAgent != null
        && l_userAgent.startsWith("Microsoft Data Access Internet Publishing Provider DAV 1.1")
      )
    {
      //check the request locale and figure out what the encoding is that
      //they're using; if it's not a known non-UTF8 locale, return the
      //existing request
      String l_encoding = (String)LOCALE_MAP.get(p_req.getLocale().toString());
      // The lookup key is the locale's full toString form. So "ja" matches, but a locale with a
      // country, such as "ja_JP", is not found and the request passes through unwrapped.
      if(l_encoding != null)
      {
        return new NonUTF8WebFoldersHttpServletRequest(p_req, l_encoding);
      }
    }

    return p_req;
  }

  public String getContextPath()
  {
    // Each translated value is computed once and then cached for this request. A null result, from
    // a null original or an unsupported encoding, is recomputed on every call.
    if(m_contextPath == null)
    {
      String l_orig = super.getContextPath();
      m_contextPath = fix(l_orig);
    }

    return m_contextPath;
  }

  public String getHeader(String p_name)
  {
    String l_orig = super.getHeader(p_name);
    // Only the Destination header is rewritten, as a full URL whose path part is translated. All
    // other headers are returned exactly as sent.
    if(p_name.equalsIgnoreCase("Destination"))
    {
      return fixURL(l_orig);
    }
    else
    {
      return l_orig;
    }
  }

  public String getPathInfo()
  {
    // Path info is rebuilt from the translated URI rather than taken from the container. The
    // translated context and servlet path lengths are cut off the front, e.g. "/ctx/dav/a" with
    // "/ctx" and "/dav" gives "/a".
    if(m_pathInfo == null)
    {
      String l_requestURI = getRequestURI();
      String l_contextPath = getContextPath();
      String l_servletPath = getServletPath();
      int l_startOfPathInfo = 0;

      if(l_contextPath != null)
      {
        l_startOfPathInfo += l_contextPath.length();
      }
      if(l_servletPath != null)
      {
        l_startOfPathInfo += l_servletPath.length();
      }
      if(l_startOfPathInfo == 0)
      {
        m_pathInfo = l_requestURI;
      }
      else
      {
        m_pathInfo = l_requestURI.substring(l_startOfPathInfo);
      }
    }

    return m_pathInfo;
  }

  public String getPathTranslated()
  {
    // This always throws, so no caller can get a path translation through this wrapper.
    throw new IllegalStateException();
  }

  public String getRequestURI()
  {
    if(m_requestURI == null)
    {
      String l_orig = super.getRequestURI();
      m_requestURI = fix(l_orig);
    }

    return m_requestURI;
  }

  public StringBuffer getRequestURL()
  {
    if(m_requestURL == null)
    {
      StringBuffer l_orig = super.getRequestURL();
      m_requestURL = new StringBuffer(fixURL(l_orig.toString()));
    }

    return m_requestURL;
  }

  public String getServletPath()
  {
    if(m_servletPath == null)
    {
      String l_orig = super.getServletPath();
      m_servletPath = fix(l_orig);
    }

    return m_servletPath;
  }

  private NonUTF8WebFoldersHttpServletRequest(HttpServletRequest request, 
                                              String p_encoding)
  {
    super(request);
    m_encoding = p_encoding;
  }

  private String fix(String p_string)
  {
    if(p_string == null)
      return p_string;

    return getHttpSafeUTF8FromNonUTF8(p_string);
  }

  private String fixURL(String p_string)
  {
    if(p_string == null)
      return p_string;

    int l_hostOffset = p_string.indexOf("//");
    if(l_hostOffset < 0)  return fix(p_string);

    int l_pathOffset = p_string.indexOf('/',l_hostOffset + 2);
    if(l_pathOffset < 0)  return fix(p_string);

    String l_protocolAndHost = p_string.substring(0,l_pathOffset);
    String l_path = p_string.substring(l_pathOffset);
    String l_fixedPath = fix(l_path);
    
    return l_protocolAndHost + l_fixedPath;
  }

  /**
   * Converts a given string from HTTP safe format in the request's
   * encoding into HTTP safe UTF8.  Returns null if the encoding is
   * not supported.
   */
  private String getHttpSafeUTF8FromNonUTF8(String p_string)
  {
    String l_result = null;

    try
    {
      //1) take the given string, and unescape the UTF8 chars
      String l_unescapedString = ServletUtil.httpSafe2String(p_string);

      //2) now, decode that string pretending that it's actually ISO-8859-1
      byte[] l_bytes = l_unescapedString.getBytes("ISO-8859-1");
      //3) now, create a new string using m_encoding
      String l_string = new String(l_bytes, m_encoding);
      //4) now, get the new string from step 3) and escape it properly using
      //   ServletUtil.string2HttpSafe()
      l_result = ServletUtil.string2HttpSafe(l_string);
    }
    catch(UnsupportedEncodingException l_uee)  {}

    // An unsupported encoding leaves this null, and fix hands that null on to every getter.
    return l_result;
  }

  private String m_contextPath = null;
  private String m_pathInfo = null;
  private String m_requestURI = null;
  private StringBuffer m_requestURL = null;
  private String m_servletPath = null;

  private String m_encoding = null;

  private static HashMap loadLocales()
  {
    HashMap l_return = new HashMap();
    l_return.put("ja","SJIS");
    return l_return;
  }

  /**
   * Keys are locale strings and values are charset names. Only "ja" is mapped, so every other
   * locale is left alone.
   */
  private static HashMap LOCALE_MAP = loadLocales();

  static
  {
    ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/webdav/servlet/NonUTF8WebFoldersHttpServletRequest.java,v 51.0 2005/11/03 01:56:58 devuser1 Exp $");
  }
}
