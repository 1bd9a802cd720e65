/*
 * Holds one request's user, virtual server, ticket and the folder the ticket may reach, and queues
 * Change objects until the request ends. isNameReadable bounds both reads and writes to that
 * folder. Callers queue changes with addChange and then call commitContext or rollbackContext
 * exactly once to matter: either one closes the context, and any later commit returns at once. A
 * commit first checks every queued name against the folder, then applies the changes only if none
 * was refused.
 */
package com.bridelin.security;

import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.api.HTTPContext;
import com.bridelin.security.api.PrepareException;
import com.bridelin.security.api.UserBase;
import com.bridelin.storageServer.api.FileSystemEntry;
import com.bridelin.storageServer.api.FileSystemUtil;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.util.XSSLog;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The context of one HTTP request. Writes are pending changes until commitContext applies them;
 * everything is readable and writable inside the context's folder ("/" for a user ticket or no
 * ticket, the ticket's folder for a directory ticket).
 */
public class ContextImpl implements HTTPContext {

    /**
     * A pending change of the storage. It names the entry that it writes.
     */
    public static abstract class Change {

        /**
         * The full entry name that commitContext checks against the context's folder before
         * applying.
         */
        private String m_name;

        public Change(String p_name) {
            m_name = p_name;
        }

        public abstract void apply() throws Exception;
    }

    private HttpServletRequest m_req;
    private HttpServletResponse m_res;
    private VirtualServer m_server;
    private UserBase m_user;
    /**
     * The folder that bounds reads and writes; "/" allows every name.
     */
    private String m_folder;
    private String m_ticket;
    private String m_address;
    private String m_inPrefix;
    private String m_outPrefix;
    /**
     * Changes in the order addChange received them, which is also the order they are applied.
     */
    private Vector m_changes = new Vector();
    private boolean m_closed = false;

    public ContextImpl(HttpServletRequest p_req, HttpServletResponse p_res, VirtualServer p_server, UserBase p_user,
                       String p_folder, String p_ticket, String p_address, String p_inPrefix, String p_outPrefix) {
        m_req = p_req;
        m_res = p_res;
        m_server = p_server;
        m_user = p_user;
        m_folder = p_folder;
        m_ticket = p_ticket;
        m_address = p_address;
        m_inPrefix = p_inPrefix;
        m_outPrefix = p_outPrefix;
    }

    public HttpServletRequest getHttpServletRequest() {
        return m_req;
    }

    public HttpServletResponse getHttpServletResponse() {
        return m_res;
    }

    public UserBase getContextUser() {
        return m_user;
    }

    public VirtualServer getVirtualServer() {
        return m_server;
    }

    public String getTicket() {
        return m_ticket;
    }

    public String getInPrefix() {
        return m_inPrefix;
    }

    public String getOutPrefix() {
        return m_outPrefix;
    }

    public boolean isEntryReadable(FileSystemEntry p_entry) {
        return isNameReadable(p_entry.getName());
    }

    public boolean isNameReadable(String p_name) {
        // With folder /a, the names /a and /a/b pass but /ab fails, because isSelfOrBelow compares
        // against "/a/".
        return FileSystemUtil.isSelfOrBelow(p_name, m_folder);
    }

    public void addChange(Change p_change) {
        m_changes.addElement(p_change);
    }

    /**
     * A change outside the context's folder vetoes the whole commit. Otherwise the changes are
     * applied in order, and those that fail are thrown together.
     */
    public void commitContext() throws PrepareException {
        // A second commit, or a commit after rollback, does nothing because the queue was already
        // cleared.
        if (m_closed) {
            return;
        }
        // Closed before anything is applied, so a commit that throws can't be run again on the
        // same queue.
        m_closed = true;
        if (XSSLog.m_bWebDavTrace) {
            XSSLog.log(29, "ContextImpl:120", "Committing " + m_changes.size() + " change(s) for " + m_address);
        }
        // Every out-of-folder change is collected first, so one commit reports all refusals
        // together.
        Vector l_failed = new Vector();
        for (int i = 0; i < m_changes.size(); i++) {
            String l_name = ((Change) m_changes.elementAt(i)).m_name;
            if (!isNameReadable(l_name)) {
                l_failed.addElement(new VetoEventException("Ticket " + m_ticket + " may not change " + l_name));
            }
        }
        // Any refusal skips the apply loop entirely, so nothing is written.
        boolean l_vetoed = !l_failed.isEmpty();
        // A change that throws doesn't stop later ones, and changes already applied are not
        // undone.
        for (int i = 0; !l_vetoed && i < m_changes.size(); i++) {
            try {
                ((Change) m_changes.elementAt(i)).apply();
            } catch (Exception l_e) {
                l_failed.addElement(l_e);
            }
        }
        // The queue is emptied whether the changes were applied, refused or failed.
        m_changes.removeAllElements();
        if (!l_failed.isEmpty()) {
            Exception[] l_elements = new Exception[l_failed.size()];
            l_failed.copyInto(l_elements);
            // The PrepareException keeps every refusal or failure; its cause is the first one in
            // the list.
            throw new PrepareException("ContextImpl:140", l_elements);
        }
    }

    public void rollbackContext() {
        // Unlike commit, rollback also runs on a closed context; it just clears the queue again.
        m_closed = true;
        m_changes.removeAllElements();
    }
}
