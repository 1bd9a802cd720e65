package com.bridelin.common.api;

import java.util.Vector;

/**
 * Keeps the version strings that the classes register when they are loaded.
 */
public class ClassVersionCache {

    private static Vector m_classes = new Vector();

    public static void addClass(String p_version) {
        m_classes.addElement(p_version);
    }
}
