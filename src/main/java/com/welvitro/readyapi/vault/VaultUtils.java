/*
 * Static helpers for vault references: split cuts a string at a delimiter, and queryParameters
 * reads a URL's query string into a map of decoded names and values.
 */
package com.welvitro.readyapi.vault;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class VaultUtils {

    public static final char PATH_DELIMITER = '#';
    public static final char VERSION_DELIMITER = ':';

    public record SplitPath(String name, String suffix) {
    }

    private VaultUtils() {
    }

    public static SplitPath split(String path, char delimiter) {
        // Only the first delimiter counts, so split("a#b#c", '#') gives name "a" and suffix "b#c".
        // With no delimiter the suffix is null.
        int idx = path.indexOf(delimiter);
        if (idx < 0) {
            return new SplitPath(path, null);
        }
        return new SplitPath(path.substring(0, idx), path.substring(idx + 1));
    }

    public static Map<String, String> queryParameters(String url) {
        Map<String, String> parameters = new HashMap<>();
        int queryStart = url.indexOf('?');
        if (queryStart < 0) {
            return parameters;
        }
        // The query ends at the first '#', so a fragment is not read as parameters.
        String query = StringUtils.substringBefore(url.substring(queryStart + 1), PATH_DELIMITER + "");
        for (String pair : query.split("&")) {
            int separator = pair.indexOf('=');
            String key = separator < 0 ? pair : pair.substring(0, separator);
            String value = separator < 0 ? "" : pair.substring(separator + 1);
            // putIfAbsent keeps the first value of a repeated name. A pair without '=' maps to an
            // empty value.
            parameters.putIfAbsent(decode(key), decode(value));
        }
        return parameters;
    }

    private static String decode(String value) {
        // URLDecoder turns '+' into a space and throws IllegalArgumentException on a malformed
        // percent escape.
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
