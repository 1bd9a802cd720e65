package com.bridelin.util;

import com.bridelin.storageServer.api.Parameters;

import java.util.Date;

/**
 * The server's log, written to standard error. A line is written when its level is at least the
 * level in the settings (bridelin.log.level): 29 traces WebDAV requests, 30 is information, 31
 * errors.
 */
public class XSSLog {

    private static int m_level = readLevel();

    public static boolean m_bWebDavTrace = isEnabled(29);
    public static boolean m_bInfo = isEnabled(30);

    private static int readLevel() {
        String l_level = Parameters.get("bridelin.log.level");
        return l_level == null ? 30 : Integer.parseInt(l_level.trim());
    }

    public static boolean isEnabled(int p_level) {
        return p_level >= m_level;
    }

    public static void log(int p_level, String p_where, String p_message) {
        if (isEnabled(p_level)) {
            System.err.println(new Date() + " [" + p_level + "] " + p_where + " - " + p_message);
        }
    }

    public static void log(int p_level, String p_where, String p_message, String p_detail) {
        log(p_level, p_where, p_message + ": " + p_detail);
    }

    public static void logException(int p_level, String p_where, Throwable p_e) {
        logException(p_level, p_where, p_e.toString(), p_e);
    }

    public static void logException(int p_level, String p_where, String p_message, Throwable p_e) {
        log(p_level, p_where, p_message, p_e.toString());
        if (isEnabled(p_level)) {
            p_e.printStackTrace();
        }
    }
}
