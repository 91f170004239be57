// Stand-in for the EMM SDK's header-string parser: a JSON object or "k=v&k=v" to a map.
package com.seldarex.emm.base.util;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MapTransferStringUtils {

    /**
     * Reads a JSON object ({"k":"v"}) or pairs joined by '&' (k=v&k2=v2). Pairs without '=' are
     * skipped; a malformed JSON object gives an empty map.
     */
    public static Map<String, String> transStringToMap(String str) {
        Map<String, String> map = new HashMap<>();
        if (str == null) {
            return map;
        }
        String s = str.trim();
        if (s.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(s);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, json.optString(key));
                }
            } catch (Exception e) {
                map.clear();
            }
            return map;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        return map;
    }
}
