/*
 * Stand-in for the Baidu map SDK's search request: not the SDK. The field a collects the query
 * parameters; a(domain) gives the service address.
 */
package com.baidu.platform.base;

import com.baidu.platform.domain.b;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class f {
    /** Query parameters in the order they are added. */
    public static class Params {
        private final Map<String, String> values = new LinkedHashMap<>();

        public void a(String name, String value) {
            values.put(name, value);
        }

        public String query() {
            StringBuilder sb = new StringBuilder();
            try {
                for (Map.Entry<String, String> e : values.entrySet()) {
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
            return sb.toString();
        }
    }

    protected final Params a = new Params();

    public abstract String a(b domain);

    public String url(b domain) {
        return a(domain) + "?" + a.query();
    }
}
