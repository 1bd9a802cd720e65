package com.bridelin.common.api;

import com.bridelin.storageServer.api.Parameters;

import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Finds the virtual server that a request is addressed to.
 */
public class NetworkAddress {

    private static final String VIRTUAL_SERVER = "bridelin.virtualServer.";

    /**
     * Matches the request's host:port against the host:port list of each virtual server in the
     * settings. Returns null when none matches. The server's storage folder is created when missing.
     */
    public static VirtualServer findVirtualServer(HttpServletRequest p_req) {
        String l_address = p_req.getServerName() + ":" + p_req.getServerPort();
        Vector l_names = Parameters.getNames(VIRTUAL_SERVER);
        for (int i = 0; i < l_names.size(); i++) {
            String l_name = (String) l_names.elementAt(i);
            StringTokenizer l_addresses = new StringTokenizer(Parameters.get(VIRTUAL_SERVER + l_name));
            while (l_addresses.hasMoreTokens()) {
                if (l_addresses.nextToken().equalsIgnoreCase(l_address)) {
                    File l_folder = new File(Parameters.getStorageFolder(), l_name);
                    l_folder.mkdirs();
                    return new VirtualServer(l_name, l_folder);
                }
            }
        }
        return null;
    }
}
