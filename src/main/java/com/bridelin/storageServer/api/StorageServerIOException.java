package com.bridelin.storageServer.api;

import com.bridelin.security.api.Context;

import java.io.IOException;

/**
 * An I/O failure of the storage or of the connection.
 */
public class StorageServerIOException extends StorageServerException {

    public StorageServerIOException(String p_where, IOException p_cause, Context p_context) {
        super(p_where, p_cause, p_context);
    }
}
