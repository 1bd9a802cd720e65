package com.bridelin.storageServer.api;

import com.bridelin.common.api.BridelinException;

/**
 * A change that the rules of the context refuse.
 */
public class VetoEventException extends BridelinException {

    public VetoEventException(String p_message) {
        super(p_message);
    }
}
