package com.bridelin.security.api;

import com.bridelin.common.api.BridelinException;

/**
 * The context of one request: its user and its pending changes.
 */
public interface Context {

    UserBase getContextUser();

    /**
     * Applies the pending changes and closes the context. Does nothing on a closed context.
     */
    void commitContext() throws BridelinException;

    /**
     * Drops the pending changes and closes the context. Does nothing on a closed context.
     */
    void rollbackContext();
}
