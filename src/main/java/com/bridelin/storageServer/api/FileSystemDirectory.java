/*
 * Lists a folder's children that the request's context may read. It reads names from disk and
 * resolves each through FileSystem.findEntry, then adds lock-null resources whose parent is this
 * folder.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.ContextImpl;
import com.bridelin.security.api.Context;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/**
 * A folder.
 */
public class FileSystemDirectory extends FileSystemEntry {

    public FileSystemDirectory(VirtualServer p_server, String p_name, File p_file, Context p_context) {
        super(p_server, p_name, p_file, p_context);
    }

    /**
     * The children that the context may read, sorted by name, lock-null resources included; with
     * p_recursive, everything below.
     */
    public FileSystemEntry[] getReadableDirectoryContents(boolean p_recursive)
        throws StorageServerException {
        Vector l_entries = new Vector();
        addReadableContents(l_entries, p_recursive);
        FileSystemEntry[] l_return = new FileSystemEntry[l_entries.size()];
        l_entries.copyInto(l_return);
        return l_return;
    }

    private void addReadableContents(Vector p_entries, boolean p_recursive)
        throws StorageServerException {
        // list returns null when the path is not a folder or can't be read.
        String[] l_names = getFile().list();
        if (l_names == null) {
            throw new StorageServerIOException("FileSystemDirectory:40", new IOException("Can't list " + getName()), getContext());
        }
        // Each folder's names are sorted, and with recursion a folder's descendants follow it
        // directly, e.g. /a, /a/x, /b.
        Arrays.sort(l_names);
        // Avoids a double slash: root gives "/" + "a" = "/a", and /x gives "/x/" + "a" = "/x/a".
        String l_prefix = getName().equals("/") ? "/" : getName() + "/";
        // The cast requires the entry to have been read in a ContextImpl, since isEntryReadable
        // belongs to that class.
        ContextImpl l_context = (ContextImpl) getContext();
        for (int i = 0; i < l_names.length; i++) {
            // Names come from disk, so lock-null resources can't appear here and false is passed.
            FileSystemEntry l_entry = FileSystem.findEntry(getVirtualServer(), l_prefix + l_names[i], false, l_context);
            // An unreadable folder is skipped along with everything below it.
            if (l_entry != null && l_context.isEntryReadable(l_entry)) {
                p_entries.addElement(l_entry);
                if (p_recursive && l_entry instanceof FileSystemDirectory) {
                    ((FileSystemDirectory) l_entry).addReadableContents(p_entries, true);
                }
            }
        }
        // Second pass, after the disk names: each live lock whose parent is this folder may be a
        // lock-null resource.
        Vector l_locks = FileSystem.getLocks(getVirtualServer());
        for (int i = 0; i < l_locks.size(); i++) {
            String l_name = ((FileSystem.Lock) l_locks.elementAt(i)).m_name;
            // getParentFullName("/a") is "/", so root's lock-null children match; a lock on "/"
            // itself is skipped.
            if (!l_name.equals("/") && FileSystemUtil.getParentFullName(l_name).equals(getName())) {
                FileSystemEntry l_entry = FileSystem.findEntry(getVirtualServer(), l_name, true, l_context);
                // A locked name that has a real file was already added in the first pass and is
                // skipped here.
                if (l_entry instanceof FileSystemNullResource && l_context.isEntryReadable(l_entry)) {
                    p_entries.addElement(l_entry);
                }
            }
        }
    }
}
