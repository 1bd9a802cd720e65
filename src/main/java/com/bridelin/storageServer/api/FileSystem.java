/*
 * Maps a virtual server's full entry names to files under that server's folder and wraps each as a
 * root, folder, file or lock-null entry. Locks live only in memory, in one table per server name
 * guarded by the shared m_locks monitor. getLocks removes expired locks as it reads, and getLock
 * and findEntry see only live ones. The static helpers delete, copy and make folders on disk and
 * throw IOException when a step fails.
 */
package com.bridelin.storageServer.api;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.fileSystem.RootDirectory;
import com.bridelin.security.api.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The storage of the virtual servers: each one's folder, and the locks held in memory while the
 * server runs.
 */
public class FileSystem {

    /**
     * A write lock on a name, until it expires.
     */
    public static class Lock {

        public String m_name;
        public String m_token;
        /**
         * Expiry in milliseconds, compared with System.currentTimeMillis.
         */
        public long m_expires;

        public Lock(String p_name, String p_token, long p_expires) {
            m_name = p_name;
            m_token = p_token;
            m_expires = p_expires;
        }
    }

    // virtual server name -> (entry name -> Lock)
    private static Hashtable m_locks = new Hashtable();

    /**
     * Like findEntry, but a missing entry throws.
     */
    public static FileSystemEntry getEntry(VirtualServer p_server, String p_name, boolean p_includeNullResource, Context p_context)
        throws StorageServerException {
        FileSystemEntry l_entry = findEntry(p_server, p_name, p_includeNullResource, p_context);
        if (l_entry == null) {
            throw new StorageServerException("FileSystem:50 - no entry " + p_name, p_context);
        }
        return l_entry;
    }

    /**
     * The entry under the name, or null when there is none. A locked name with no file is a
     * lock-null resource, found only with p_includeNullResource.
     */
    public static FileSystemEntry findEntry(VirtualServer p_server, String p_name, boolean p_includeNullResource, Context p_context)
        throws StorageServerException {
        File l_file = new File(p_server.getFolder(), p_name);
        // "/" always yields the root entry, even before checking whether its folder exists on
        // disk.
        if (p_name.equals("/")) {
            return new RootDirectory(p_server, l_file, p_context);
        }
        // A folder is tested before a file; a name that has neither on disk can only be a
        // lock-null resource.
        if (l_file.isDirectory()) {
            return new FileSystemDirectory(p_server, p_name, l_file, p_context);
        }
        if (l_file.isFile()) {
            return new FileSystemFile(p_server, p_name, l_file, p_context);
        }
        // Only a live lock counts, so once a lock expires its lock-null resource disappears.
        if (p_includeNullResource && getLock(p_server, p_name) != null) {
            return new FileSystemNullResource(p_server, p_name, l_file, p_context);
        }
        return null;
    }

    /**
     * The locks of the virtual server that have not expired.
     */
    public static Vector getLocks(VirtualServer p_server) {
        Vector l_live = new Vector();
        synchronized (m_locks) {
            Hashtable l_locks = getLockTable(p_server);
            // The loop walks a clone so that removing expired locks from the table doesn't disturb
            // the enumeration.
            for (Enumeration l_e = ((Hashtable) l_locks.clone()).elements(); l_e.hasMoreElements();) {
                Lock l_lock = (Lock) l_e.nextElement();
                // A lock whose expiry equals the current millisecond is still live; only strictly
                // earlier times are removed.
                if (l_lock.m_expires < System.currentTimeMillis()) {
                    l_locks.remove(l_lock.m_name);
                } else {
                    l_live.addElement(l_lock);
                }
            }
        }
        return l_live;
    }

    public static Lock getLock(VirtualServer p_server, String p_name) {
        Vector l_locks = getLocks(p_server);
        for (int i = 0; i < l_locks.size(); i++) {
            if (((Lock) l_locks.elementAt(i)).m_name.equals(p_name)) {
                return (Lock) l_locks.elementAt(i);
            }
        }
        return null;
    }

    public static void putLock(VirtualServer p_server, Lock p_lock) {
        synchronized (m_locks) {
            // A lock with the same name replaces the earlier one.
            getLockTable(p_server).put(p_lock.m_name, p_lock);
        }
    }

    public static void removeLock(VirtualServer p_server, String p_name) {
        synchronized (m_locks) {
            getLockTable(p_server).remove(p_name);
        }
    }

    /**
     * Callers must hold m_locks; the table of a server is created on first use and kept for the
     * life of the process.
     */
    private static Hashtable getLockTable(VirtualServer p_server) {
        Hashtable l_locks = (Hashtable) m_locks.get(p_server.getName());
        if (l_locks == null) {
            l_locks = new Hashtable();
            m_locks.put(p_server.getName(), l_locks);
        }
        return l_locks;
    }

    public static void delete(File p_file) throws IOException {
        // Children go first so each folder is empty when it is deleted; listFiles gives null for a
        // plain file.
        File[] l_children = p_file.listFiles();
        for (int i = 0; l_children != null && i < l_children.length; i++) {
            delete(l_children[i]);
        }
        // The first failure throws, and anything deleted before it stays deleted.
        if (!p_file.delete()) {
            throw new IOException("Can't delete " + p_file);
        }
    }

    public static void copy(File p_from, File p_to) throws IOException {
        if (!p_from.isDirectory()) {
            // Without REPLACE_EXISTING, Files.copy throws FileAlreadyExistsException when the
            // target exists.
            Files.copy(p_from.toPath(), p_to.toPath());
            return;
        }
        // mkdir makes only the last level, so the target's parent must exist and the target itself
        // must not.
        makeFolder(p_to);
        String[] l_names = p_from.list();
        for (int i = 0; i < l_names.length; i++) {
            copy(new File(p_from, l_names[i]), new File(p_to, l_names[i]));
        }
    }

    public static void makeFolder(File p_file) throws IOException {
        if (!p_file.mkdir()) {
            throw new IOException("Can't make folder " + p_file);
        }
    }
}
