package com.bridelin.common.api;

import com.bridelin.storageServer.api.Parameters;
import com.bridelin.util.XSSLog;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

/**
 * The base of the server's servlets.
 */
public class BridelinHttpServlet extends HttpServlet {

    /**
     * Answers false, after sending 503, when the storage folder can't be made or written.
     */
    protected boolean checkWFSAvailability(HttpServletResponse p_res)
        throws IOException {
        File l_folder = Parameters.getStorageFolder();
        if ((l_folder.isDirectory() || l_folder.mkdirs()) && l_folder.canWrite()) {
            return true;
        }
        XSSLog.log(31, "BridelinHttpServlet:25", "Storage folder can't be used: " + l_folder.getAbsolutePath());
        p_res.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
        return false;
    }
}
