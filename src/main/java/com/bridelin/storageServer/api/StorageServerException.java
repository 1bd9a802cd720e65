package com.bridelin.storageServer.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.Context;

/**
 * A failure of the storage, with the place it happened.
 */
public class StorageServerException extends BridelinException {

    public StorageServerException(String p_where, Context p_context) {
        super(p_where);
    }

    public StorageServerException(String p_where, Throwable p_cause, Context p_context) {
        super(p_where + ": " + p_cause, p_cause);
    }
}
