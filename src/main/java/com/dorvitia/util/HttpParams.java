package com.dorvitia.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Represents an HTTP parameters for use with
 * {@link HttpTool} methods.<br>
 */
public class HttpParams {

    /**
     * LinkedHashMap keeps insertion order, so the query string lists keys in the order added;
     * adding a key again replaces its value in place.
     */
    private Map<String, String> data = new LinkedHashMap<String, String>();

    /**
     * Add key and value to this container.
     *
     * @param key   the key.
     * @param value the value.
     */
    public void add(String key, String value) {
        data.put(key, value);
    }

    /**
     * Transforms this container to query string. Entries with a null value
     * are skipped.
     *
     * @param urlEncode indicates if given values should be encoded with
     *                  {@link java.net.URLEncoder} by utf-8.
     */
    public String toQueryString(boolean urlEncode) {
        StringBuilder stringBuilder = new StringBuilder();
        String value;

        for (String key : data.keySet()) {
            // Keys holding null are skipped, so add(k, null) leaves k out of the query string.
            if (isParamSet(key)) {
                if (stringBuilder.length() > 0) {
                    stringBuilder.append('&');
                }
                // Only values are encoded, never keys, so keys must already be URL-safe.
                stringBuilder.append(key);
                stringBuilder.append('=');
                value = data.get(key);
                stringBuilder.append(encode(value, urlEncode));
            }
        }
        return stringBuilder.toString();
    }

    private boolean isParamSet(String key) {
        return data.containsKey(key) && data.get(key) != null;
    }

    private String encode(String value, boolean shouldEncode) {
        try {
            // UTF-8 is always supported by the JVM, so the catch branch is not expected to run.
            return shouldEncode ? URLEncoder.encode(value, "UTF-8") : value;
        } catch (UnsupportedEncodingException e) {
            // it will not happen
            throw new RuntimeException("Illegal encoding, fix the code.", e);
        }
    }

    @Override
    public String toString() {
        // Unencoded form, meant for logs and not for sending.
        return toQueryString(false);
    }
}
