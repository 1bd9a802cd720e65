package com.bridelin.common.api;

/**
 * The checked base exception of the server.
 */
public class BridelinException extends Exception {

    public BridelinException(String p_message) {
        super(p_message);
    }

    public BridelinException(String p_message, Throwable p_cause) {
        super(p_message, p_cause);
    }
}
