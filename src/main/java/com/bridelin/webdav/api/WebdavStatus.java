package com.bridelin.webdav.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.HTTPContext;

/**
 * The outcome of a WebDAV method, held until the context is committed.
 */
public interface WebdavStatus {

    /**
     * True for a status of 400 and up.
     */
    boolean isError();

    /**
     * Sends the held response to the client.
     */
    void send(HTTPContext p_context) throws BridelinException;
}
