package com.bridelin.webui;

import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.BridelinServletContext;

/**
 * Links from the WebDAV pages to the Web UI.
 */
public class WebuiUtil {

    /**
     * The ticket that the request came with, handed to the Web UI as its security token.
     */
    public static String getSecurityTokenNeverUse(BridelinServletContext p_context) {
        return ((ContextImpl) p_context).getTicket();
    }
}
