/*
 * Collects everything written through the byte write methods in an in-memory buffer. A caller can
 * measure or reset those bytes, read them with toByteArray or toString, or copy them to a real
 * stream with writeTo. Nothing reaches any other stream until writeTo is called. Every print and
 * println overload throws IOException, so text must be encoded to bytes and written through the
 * write methods.
 */
package com.bridelin.webdav.servlet;

import com.bridelin.common.api.ClassVersionCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.servlet.ServletOutputStream;

/**
 * <p>A simple ServletOutputStream that can be used for
 * writing out data from a WebdavServlet.  Methods that can
 * be used include:</p>
 * <ul>write() - writes in bytes or int (int will be truncated to byte)
 *   <li> print(), println(), etc. - throw IOException
 * </ul>
 *
 */
public class WebdavServletOutputStream
        extends ServletOutputStream
{

    /**
     * The buffer starts at 1024 bytes and grows as needed. IOException is declared, but the body
     * never throws it.
     */
    public WebdavServletOutputStream()
            throws IOException {
        m_bytes = new ByteArrayOutputStream(1024);
    }

    /**
     * Only the low eight bits are kept, as ByteArrayOutputStream.write does, so write(0x141)
     * stores 0x41. The inherited write(byte[]) delegates to the three-argument method below, so it
     * is buffered too.
     */
    public void write(int p_in) {
        m_bytes.write(p_in);
    }

    public void write(byte[] p_b, int p_off, int p_len) {
        m_bytes.write(p_b, p_off, p_len);
    }

    /**
     * Discards the buffered bytes so size returns 0 again, and the stream stays usable for new
     * writes.
     */
    public void reset() {
        m_bytes.reset();
    }

    public int size() {
        return m_bytes.size();
    }

    /**
     * Returns a new copy of the bytes, so later writes or a reset do not change an array already
     * handed out.
     */
    public byte[] toByteArray() {
        return m_bytes.toByteArray();
    }

    /**
     * Decodes the buffered bytes with the named charset. An unknown charset name throws
     * UnsupportedEncodingException rather than falling back.
     */
    public String toString(String p_encoding)
            throws UnsupportedEncodingException {
        return m_bytes.toString(p_encoding);
    }

    /**
     * Copies the whole buffer to p_out without clearing it, so calling this twice sends the bytes
     * twice. Call reset to start over.
     */
    public void writeTo(OutputStream p_out)
            throws IOException {
        m_bytes.writeTo(p_out);
    }


    /**
     * This and every print and println overload below throw instead of formatting text. Write
     * already-encoded bytes through write or through a writer built on this stream.
     */
    public void print(boolean b)
            throws IOException {
        throw new IOException("Can't use print() or println()" +
                              " on ServletOutputStream, getPrintWriter()" +
                              " should be used instead.");
    }

    public void print(char c)
            throws IOException {
        throw new IOException("Can't use print() or println()" +
                              " on ServletOutputStream, getPrintWriter()" +
                              " should be used instead.");
    }

    public void print(double d)
            throws IOException {
        throw new IOException("Can't use print() or println()" +
                              " on ServletOutputStream, getPrintWriter()" +
                              " should be used instead.");
    }

    public void print(float f)
            throws IOException {
        throw new IOException("Can't use print() or println()" +
                              " on ServletOutputStream, getPrintWriter()" +
                              " should be used instead.");
    }

    public void print(int i)
            throws IOException {
        throw new IOException("Can't use print() or println()" +
                              " on ServletOutputStream, getPrintWriter()" +
                              " should be used instead.");
    }

    public void print(long l)
            throws IOException {
        throw new IOException("Can't use print() or println()" +
                              " on ServletOutputStream, getPrintWriter()" +
                              " should be used instead.");
    }

    public void print(String s)
            throws IOException {
        throw new IOException("Can't use print() or println()" +
                              " on ServletOutputStream, getPrintWriter()" +
                              " should be used instead.");
    }

    public void println()
            throws IOException {
        throw new IOException("Can't use print() or println()" +
                              " on ServletOutputStream, getPrintWriter()" +
                              " should be used instead.");
    }

    public void println(boolean b)
            throws IOException {
        throw new IOException("Can't USE print() or println()" +
                              " on ServletOutputStream, getPrintWriter()" +
                              " should be used instead.");
    }

    public void println(char c)
            throws IOException {
        throw new IOException("Can't use print() or println()" +
                              " on ServletOutputStream, getPrintWriter()" +
                              " should be used instead.");
    }

    public void println(double d)
            throws IOException {
        throw new IOException("Can't use print() or println()" +
                              " on ServletOutputStream, getPrintWriter()" +
                              " should be used instead.");
    }

    public void println(float f)
            throws IOException {
        throw new IOException("Can't use print() or println()" +
                              " on ServletOutputStream, getPrintWriter()" +
                              " should be used instead.");
    }

    public void println(int i)
            throws IOException {
        throw new IOException("Can't use print() or println()" +
                              " on ServletOutputStream, getPrintWriter()" +
                              " should be used instead.");
    }

    public void println(long l)
            throws IOException {
        throw new IOException("Can't use print() or println()" +
                              " on ServletOutputStream, getPrintWriter()" +
                              " should be used instead.");
    }

    public void println(String s)
            throws IOException {
        throw new IOException("Can't use print() or println()" +
                              " on ServletOutputStream, getPrintWriter()" +
                              " should be used instead.");
    }

    /**
     * Created in the constructor and never replaced, so every method works on the same buffer for
     * the life of the stream.
     */
    private ByteArrayOutputStream m_bytes = null;

    static {
        ClassVersionCache.addClass("$Header: /usr/cvs/wfs60/src/com/bridelin/webdav/servlet/WebdavServletOutputStream.java,v 51.0 2005/11/03 01:56:58 devuser1 Exp $");
    }
}
