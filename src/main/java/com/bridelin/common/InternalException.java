package com.bridelin.common;

import com.bridelin.common.api.BridelinException;

/**
 * A failure inside the server, such as a missing message bundle.
 */
public class InternalException extends BridelinException {

    public InternalException(String p_where, Throwable p_cause) {
        super(p_where + ": " + p_cause, p_cause);
    }
}
