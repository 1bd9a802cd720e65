/*
 * Holds one entry's virtual server, full name, backing File and the context it was read in. Its
 * size and timestamp are read from disk at each call, not cached.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.Context;

import java.io.File;
import java.util.Date;

/**
 * An entry of a virtual server's storage, read in a context.
 */
public class FileSystemEntry {

    private VirtualServer m_server;
    private String m_name;
    private File m_file;
    private Context m_context;

    public FileSystemEntry(VirtualServer p_server, String p_name, File p_file, Context p_context) {
        m_server = p_server;
        m_name = p_name;
        m_file = p_file;
        m_context = p_context;
    }

    /**
     * The full name, such as /a/b.txt.
     */
    public String getName() {
        return m_name;
    }

    public Context getContext() {
        return m_context;
    }

    public VirtualServer getVirtualServer() {
        return m_server;
    }

    public File getFile() {
        return m_file;
    }

    public Date getLastUpdateTimestamp() {
        // File.lastModified gives 0 when the file is missing, as for a lock-null resource.
        return new Date(m_file.lastModified());
    }

    public long getEntrySize() {
        // File.length gives 0 for a missing file.
        return m_file.length();
    }
}
