/*
 * Gives server code the user's message texts by loading the server's common message bundle in the
 * locale set for the user.
 */
package com.bridelin.security;

import com.bridelin.common.InternalException;
import com.bridelin.common.api.MessageBundle;
import com.bridelin.common.api.MessageBundleFactory;
import com.bridelin.security.api.UserBase;

import java.util.MissingResourceException;

/**
 * Server-side view of a user.
 */
public class InternalUser {

    private UserBase m_user;

    public InternalUser(UserBase p_user) {
        m_user = p_user;
    }

    /**
     * The server's message bundle in the user's locale.
     */
    public MessageBundle getServerMessageBundle()
        throws InternalException {
        try {
            return MessageBundleFactory.getMessageBundle("com.bridelin.storageServer.messages.Common", m_user.getLocale());
        } catch (MissingResourceException l_mre) {
            // A missing bundle becomes the checked InternalException, so callers handle it along
            // with the server's other failures.
            throw new InternalException("InternalUser:30", l_mre);
        }
    }
}
