package com.bridelin.storageServer.api;

import com.bridelin.common.api.BridelinException;

/**
 * A request that can't be served as it stands, such as one with an unknown ticket.
 */
public class InvalidRequestException extends BridelinException {

    public InvalidRequestException(String p_message) {
        super(p_message);
    }
}
