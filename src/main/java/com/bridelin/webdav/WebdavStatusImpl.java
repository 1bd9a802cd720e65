/*
 * Collects the outcome of a WebDAV method: status, headers and body go into a BufferedResponse
 * wrapped around the servlet response and reach the client only when send is called. setSent
 * records the status of a page already written straight to the servlet response, after which send
 * does nothing. doError drops everything held so far by starting a fresh BufferedResponse and
 * writes a plain-text message into it.
 */
package com.bridelin.webdav;

import com.bridelin.common.api.BridelinException;
import com.bridelin.security.api.HTTPContext;
import com.bridelin.storageServer.api.StorageServerIOException;
import com.bridelin.storageServer.api.VetoEventException;
import com.bridelin.webdav.api.WebdavStatus;
import com.bridelin.webdav.servlet.BufferedResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

/**
 * Holds a BufferedResponse over the context's response until send. A page that was written
 * straight to the response is not sent again.
 */
public class WebdavStatusImpl implements WebdavStatus {

    /**
     * doError replaces this object, so a reference taken from getResponse before doError points at
     * the dropped buffer; read it again afterwards.
     */
    private BufferedResponse m_response;
    /**
     * Kept beside the response's own status so isError answers without asking the response;
     * setSent changes only this copy.
     */
    private int m_status;
    private boolean m_sent = false;

    public WebdavStatusImpl(HTTPContext p_context) {
        m_response = new BufferedResponse(p_context.getHttpServletResponse());
        // A method that never sets a status, such as OPTIONS or a successful LOCK, is answered
        // 200.
        m_status = HttpServletResponse.SC_OK;
    }

    public BufferedResponse getResponse() {
        return m_response;
    }

    public void setStatus(int p_status) {
        m_status = p_status;
        // Mirrored into the buffer so the status goes out with the held body on send.
        m_response.setStatus(p_status);
    }

    /**
     * The page went straight to the response with this status.
     */
    public void setSent(int p_status) {
        m_status = p_status;
        // m_response is left alone: the page is already out, and send must not write the buffer
        // after it.
        m_sent = true;
    }

    public boolean isError() {
        // 204, 207 and 399 count as success; 400, 404 and 500 count as errors.
        return m_status >= 400;
    }

    public void setBody(HTTPContext p_context, String p_contentType, byte[] p_body)
        throws StorageServerIOException {
        m_response.setContentType(p_contentType);
        // The length is taken from the array, so a body of 5 bytes announces Content-Length 5 even
        // when the type names another charset.
        m_response.setContentLength(p_body.length);
        try {
            m_response.getOutputStream().write(p_body);
        } catch (IOException l_ioe) {
            throw new StorageServerIOException("WebdavStatusImpl:60", l_ioe, p_context);
        }
    }

    /**
     * Replaces what this status held by the code with the message as text.
     */
    public void doError(HTTPContext p_context, int p_status, String p_message)
        throws BridelinException {
        // Headers copied in by WebdavLogic.createStatus and any body written before are dropped
        // with the old buffer.
        m_response = new BufferedResponse(p_context.getHttpServletResponse());
        setStatus(p_status);
        setBody(p_context, "text/plain; charset=UTF-8", p_message.getBytes(StandardCharsets.UTF_8));
    }

    public void doVetoEventException(HTTPContext p_context, VetoEventException p_veto)
        throws BridelinException {
        // A vetoed change becomes 403 with the veto's message as the text body.
        doError(p_context, HttpServletResponse.SC_FORBIDDEN, p_veto.getMessage());
    }

    public void send(HTTPContext p_context) throws BridelinException {
        // Set only by setSent, which stands for a page already delivered; writing the buffer too
        // would append a second response body.
        if (m_sent) {
            return;
        }
        try {
            m_response.send();
        } catch (IOException l_ioe) {
            throw new StorageServerIOException("WebdavStatusImpl:90", l_ioe, p_context);
        }
    }
}
