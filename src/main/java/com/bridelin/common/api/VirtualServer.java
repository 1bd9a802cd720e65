package com.bridelin.common.api;

import java.io.File;

/**
 * A virtual server: its name and its storage folder.
 */
public class VirtualServer {

    private String m_name;
    private File m_folder;

    public VirtualServer(String p_name, File p_folder) {
        m_name = p_name;
        m_folder = p_folder;
    }

    public String getName() {
        return m_name;
    }

    public File getFolder() {
        return m_folder;
    }
}
