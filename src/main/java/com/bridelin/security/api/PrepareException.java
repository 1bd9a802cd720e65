package com.bridelin.security.api;

import com.bridelin.common.api.BridelinException;

/**
 * Thrown by a commit: holds each change that was refused or failed.
 */
public class PrepareException extends BridelinException {

    private Exception[] m_elements;

    public PrepareException(String p_where, Exception[] p_elements) {
        super(p_where + ": " + p_elements.length + " change(s) failed, the first: " + p_elements[0].getMessage(), p_elements[0]);
        m_elements = p_elements;
    }

    public Exception[] elements() {
        return m_elements;
    }
}
