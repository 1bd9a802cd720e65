/*
 * Holds helpers that percent-encode and decode URI paths byte by byte, and that read a named
 * cookie from a request with a fallback value.
 */
package com.bridelin.util.api;

import java.nio.charset.StandardCharsets;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Helpers for URIs and requests.
 */
public class ServletUtil {

    private static final String HEX = "0123456789ABCDEF";

    /**
     * Percent-encodes the UTF-8 bytes of every character but the unreserved ones and /.
     */
    public static String string2HttpSafe(String p_string) {
        byte[] l_bytes = p_string.getBytes(StandardCharsets.UTF_8);
        StringBuffer l_out = new StringBuffer(l_bytes.length);
        for (int i = 0; i < l_bytes.length; i++) {
            // Masking turns Java's signed byte into 0..255 so the range tests and the hex lookup
            // work.
            int l_b = l_bytes[i] & 0xFF;
            if ((l_b >= 'a' && l_b <= 'z') || (l_b >= 'A' && l_b <= 'Z') || (l_b >= '0' && l_b <= '9')
                || "-._~/".indexOf(l_b) >= 0) {
                l_out.append((char) l_b);
            } else {
                // High nibble, then low: a space (0x20) becomes "%20", and é (UTF-8 bytes C3 A9)
                // becomes "%C3%A9".
                l_out.append('%').append(HEX.charAt(l_b >> 4)).append(HEX.charAt(l_b & 0xF));
            }
        }
        return l_out.toString();
    }

    /**
     * Turns each %XX into the character of that byte value; the rest stays as it is.
     */
    public static String httpSafe2String(String p_string) {
        StringBuffer l_out = new StringBuffer(p_string.length());
        for (int i = 0; i < p_string.length(); i++) {
            char l_c = p_string.charAt(i);
            // A % with fewer than two characters after it is kept as it is, e.g. the end of "a%4".
            if (l_c == '%' && i + 2 < p_string.length()) {
                // Non-hex digits after % make Integer.parseInt throw NumberFormatException.
                l_c = (char) Integer.parseInt(p_string.substring(i + 1, i + 3), 16);
                i += 2;
            }
            l_out.append(l_c);
        }
        return l_out.toString();
    }

    public static String getCookie(HttpServletRequest p_req, String p_name, String p_default) {
        Cookie[] l_cookies = p_req.getCookies();
        // getCookies gives null when the request has no cookies; the first cookie with the name
        // wins.
        for (int i = 0; l_cookies != null && i < l_cookies.length; i++) {
            if (l_cookies[i].getName().equals(p_name)) {
                return l_cookies[i].getValue();
            }
        }
        return p_default;
    }
}
