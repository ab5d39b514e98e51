/*
 * Extracts one parameter value from raw query bytes, and parses a URL's query string into an
 * ordered map of decoded names and values.
 */
package com.soltefen.mobile.util;

import android.text.TextUtils;

import com.soltefen.mobile.logging.Logger;
import com.soltefen.mobile.logging.LoggerFactory;

import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class UrlParams {
    public static final Logger log = LoggerFactory.getLogger(UrlParams.class);
    public static final byte[] AMPERSAND = new byte[]{'&'};
    public static final String CHARSET_NAME = Charset.forName("UTF-8").displayName();

    /**
     * Finds the first occurrence of query in target, skips the one byte after it, and returns the
     * bytes up to the next '&' or the end, cut to maxLen; every miss gives an empty array, never
     * null. Example: target "a=1&b=22" with query "b" gives start 4 and offset 5, with no '&'
     * after it, so bytes 6 to 8, "22".
     */
    public static byte[] extractParamValue(byte[] target, byte[] query, int maxLen) {
        int start = ByteSearch.indexOf(target, query, 0, target.length);
        int offset = start + query.length;
        byte[] retVal = null;
        if (start >= 0 && offset < target.length) {
            if (target.length > offset + 1) {
                int index = ByteSearch.indexOf(target, AMPERSAND, offset, target.length);
                int end = index == -1 ? target.length : index;
                if (end > offset) {
                    retVal = Arrays.copyOfRange(target, offset + 1, end);
                } else {
                    retVal = new byte[0];
                }
            } else {
                retVal = new byte[0];
            }
            if (retVal != null &&  retVal.length>0) {
                if (retVal.length > maxLen) {
                    byte[] newVal = Arrays.copyOfRange(retVal, 0, maxLen);
                    retVal = newVal;
                }
                return retVal;
            }
        }
        return new byte[0];
    }

    public static Map<String, String> parseQuery(String input) {
        Map<String, String> query_pairs = new LinkedHashMap<String, String>();
        if (TextUtils.isEmpty(input)) {
            return query_pairs;

        }
        // Only text after a '?' found past the first character is kept; a leading '?' is not
        // stripped.
        int pos = input.indexOf('?');
        if (pos > 0 && input.length() > pos) {
            input = input.substring(pos + 1);
        }

        if (!input.contains("=")) {
            return query_pairs;
        }
        String[] pairs = input.split("&");
        for (String pair : pairs) {
            String[] kv = null;
            try {
                kv = pair.split("=");
                // Pairs with an empty side or more than one '=' are skipped: "/p?a=1&b=&c=x%20y"
                // yields a=1 and c=x y.
                if (kv.length != 2 || TextUtils.isEmpty(kv[0]) || TextUtils.isEmpty(kv[1])) {
                    continue;
                }
                kv[0] = kv[0].replace("&", "");
                kv[1] = kv[1].replace("&", "");
                if (!TextUtils.isEmpty(kv[0]) && !TextUtils.isEmpty(kv[1])) {
                    // A repeated name keeps its first position in the LinkedHashMap but takes the
                    // later value.
                    query_pairs.put(URLDecoder.decode(kv[0], CHARSET_NAME), URLDecoder.decode(kv[1], CHARSET_NAME));
                }
            } catch (Exception e) {
                // A pair that fails to decode is logged and skipped, and the remaining pairs are
                // still parsed.
                log.logException('e', "failed to parse pair=%s", e, pair);
            }
        }
        return query_pairs;
    }

}
