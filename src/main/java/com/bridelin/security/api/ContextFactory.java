package com.bridelin.security.api;

import com.bridelin.common.api.BridelinException;
import com.bridelin.common.api.NetworkAddress;
import com.bridelin.common.api.VirtualServer;
import com.bridelin.security.ContextImpl;
import com.bridelin.storageServer.api.InvalidRequestException;
import com.bridelin.storageServer.api.Parameters;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Creates the context of a request from its ticket. The ticket tables of the settings stand in
 * for the sign-in that issues tickets in a full installation.
 */
public class ContextFactory {

    public static final String ANONYMOUS = "anonymous";

    /**
     * An empty ticket gives the anonymous user, a known ticket its user, a known directory ticket
     * the anonymous user limited to that ticket's folder. An unknown ticket throws
     * InvalidRequestException.
     */
    public static HTTPContext create(HttpServletRequest p_req, HttpServletResponse p_res, Properties p_props,
                                     String p_inPrefix, String p_outPrefix)
        throws BridelinException {
        VirtualServer l_server = NetworkAddress.findVirtualServer(p_req);
        if (l_server == null) {
            throw new InvalidRequestException("No virtual server answers to " + p_req.getServerName() + ":" + p_req.getServerPort());
        }
        String l_ticket = p_props.getProperty("Bridelin.Ticket.TicketID");
        String l_shortID = p_props.getProperty("Bridelin.DirectoryTicket.ShortID");
        String l_groupKey = p_props.getProperty("Bridelin.DirectoryTicket.GroupKey");
        String l_user = ANONYMOUS;
        String l_folder = "/";
        if (l_shortID != null) {
            l_ticket = "s_" + l_shortID;
            l_folder = Parameters.get("bridelin.directoryTicket.shortID." + l_shortID);
        } else if (l_groupKey != null) {
            l_ticket = "t_" + l_groupKey;
            l_folder = Parameters.get("bridelin.directoryTicket.groupKey." + l_groupKey);
        } else if (l_ticket.length() > 0) {
            l_user = Parameters.get("bridelin.ticket." + l_ticket);
        }
        if (l_user == null || l_folder == null) {
            throw new InvalidRequestException("Unknown ticket " + l_ticket);
        }
        return new ContextImpl(p_req, p_res, l_server, new UserBase(l_user), l_folder, l_ticket,
                               p_props.getProperty("Bridelin.Logger.IPAddress"), p_inPrefix, p_outPrefix);
    }
}
