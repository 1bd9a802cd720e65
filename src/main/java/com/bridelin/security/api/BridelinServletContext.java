package com.bridelin.security.api;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A context that belongs to a servlet request.
 */
public interface BridelinServletContext {

    HttpServletRequest getHttpServletRequest();

    HttpServletResponse getHttpServletResponse();
}
