package com.bridelin.security.api;

/**
 * The context of an HTTP request.
 */
public interface HTTPContext extends Context, BridelinServletContext {
}
