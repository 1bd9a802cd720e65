package com.bridelin.security.api;

import com.bridelin.storageServer.api.Parameters;

import java.text.DateFormat;
import java.util.Hashtable;
import java.util.Locale;

/**
 * A user: the name, and from the settings the locale and the bandwidth limit. The bytes served
 * are counted in memory while the server runs.
 */
public class UserBase {

    private static Hashtable m_bytesServed = new Hashtable();

    private String m_name;

    public UserBase(String p_name) {
        m_name = p_name;
    }

    public String getName() {
        return m_name;
    }

    public Locale getLocale() {
        String l_locale = Parameters.get("bridelin.user." + m_name + ".locale");
        if (l_locale == null) {
            return Locale.getDefault();
        }
        String[] l_parts = l_locale.trim().split("_");
        return l_parts.length > 1 ? new Locale(l_parts[0], l_parts[1]) : new Locale(l_parts[0]);
    }

    public DateFormat getDateFormat() {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, getLocale());
    }

    /**
     * The limit in bytes, or -1 when the user has none.
     */
    public long getBandwidthLimit() {
        String l_limit = Parameters.get("bridelin.user." + m_name + ".bandwidth");
        return l_limit == null ? -1 : Long.parseLong(l_limit.trim());
    }

    public long getBytesServed() {
        Long l_served = (Long) m_bytesServed.get(m_name);
        return l_served == null ? 0 : l_served.longValue();
    }

    public void addBytesServed(long p_bytes) {
        synchronized (m_bytesServed) {
            m_bytesServed.put(m_name, new Long(getBytesServed() + p_bytes));
        }
    }
}
