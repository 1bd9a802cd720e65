package com.bridelin.storageServer.api;

/**
 * Helpers for full entry names such as /a/b.txt.
 */
public class FileSystemUtil {

    public static String getParentFullName(String p_name) {
        int l_slash = p_name.lastIndexOf('/');
        return l_slash <= 0 ? "/" : p_name.substring(0, l_slash);
    }

    public static String getBaseName(String p_name) {
        return p_name.substring(p_name.lastIndexOf('/') + 1);
    }

    /**
     * True when the name is the folder or lies below it.
     */
    public static boolean isSelfOrBelow(String p_name, String p_folder) {
        return p_folder.equals("/") || p_name.equals(p_folder) || p_name.startsWith(p_folder + "/");
    }
}
