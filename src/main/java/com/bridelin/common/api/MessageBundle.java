/*
 * Wraps one ResourceBundle so callers fetch texts by key, and getFormattedString fills the text's
 * {0} placeholder with a single argument through MessageFormat.
 */
package com.bridelin.common.api;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The texts of one message bundle in one locale.
 */
public class MessageBundle {

    private ResourceBundle m_bundle;

    public MessageBundle(ResourceBundle p_bundle) {
        m_bundle = p_bundle;
    }

    public String getString(String p_key) {
        // A key absent from the bundle makes ResourceBundle throw MissingResourceException.
        return m_bundle.getString(p_key);
    }

    public String getFormattedString(String p_key, Object p_argument) {
        return MessageFormat.format(getString(p_key), new Object[] { p_argument });
    }
}
