// Stand-in for the EMM SDK's string helpers.
package com.seldarex.emm.base.util;

import java.nio.charset.StandardCharsets;

public class StringUtil {

    /**
     * True when the string has a character other than whitespace.
     */
    public static boolean isNotBlank(String str) {
        return str != null && str.trim().length() > 0;
    }

    /**
     * Percent-encodes every character outside Latin-1 as its UTF-8 bytes ("文" to "%E6%96%87"),
     * leaving the rest, so the string can be decoded later as a URI.
     */
    public static String toUtf8String(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c <= 255) {
                sb.append(c);
            } else {
                int end = i + 1;
                if (Character.isHighSurrogate(c) && end < str.length()) {
                    end++;
                }
                for (byte b : str.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
                    sb.append('%').append(String.format("%02X", b & 0xff));
                }
                i = end - 1;
            }
        }
        return sb.toString();
    }
}
