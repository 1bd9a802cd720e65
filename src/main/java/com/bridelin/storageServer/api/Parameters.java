package com.bridelin.storageServer.api;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * The settings from bridelin.properties. A Java system property of the same key wins over the file
 * and is read at each call.
 */
public class Parameters {

    private static Properties m_file = load();

    private static Properties load() {
        Properties l_props = new Properties();
        InputStream l_in = Parameters.class.getResourceAsStream("/bridelin.properties");
        try {
            if (l_in != null) {
                l_props.load(l_in);
                l_in.close();
            }
        } catch (IOException l_ioe) {
            throw new RuntimeException("Parameters:30 - bridelin.properties can't be read: " + l_ioe);
        }
        return l_props;
    }

    public static String get(String p_key) {
        return System.getProperty(p_key, m_file.getProperty(p_key));
    }

    /**
     * The rest of each key that starts with the prefix, in the file or in the system properties.
     */
    public static Vector getNames(String p_prefix) {
        Properties l_all = new Properties();
        l_all.putAll(m_file);
        l_all.putAll(System.getProperties());
        Vector l_names = new Vector();
        for (Enumeration l_keys = l_all.keys(); l_keys.hasMoreElements();) {
            String l_key = (String) l_keys.nextElement();
            if (l_key.startsWith(p_prefix)) {
                l_names.addElement(l_key.substring(p_prefix.length()));
            }
        }
        return l_names;
    }

    public static String getWebdavServletInPrefix() {
        return get("bridelin.webdav.inPrefix");
    }

    public static String getWebdavServletOutPrefix() {
        return get("bridelin.webdav.outPrefix");
    }

    public static boolean isWebUIEnabled() {
        return "true".equals(get("bridelin.webui.enabled"));
    }

    public static String getWebUIServletPath() {
        return get("bridelin.webui.servletPath");
    }

    public static File getStorageFolder() {
        return new File(get("bridelin.storage"));
    }
}
