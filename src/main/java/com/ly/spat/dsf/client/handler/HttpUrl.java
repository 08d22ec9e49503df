/*
 * Builds a java.net.URL by appending the scheme, host, port and path text to one buffer in the
 * order they are called. At build time it adds the collected query parameters as an encoded query
 * string. Callers must chain schema, host, port and segmentPath in URL order, because each call
 * only appends text and only port adds a separator, the colon.
 */
package com.ly.spat.dsf.client.handler;

import com.ly.spat.dsf.utils.CharsetUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class HttpUrl {

    private StringBuilder sb;

    /**
     * A later addQueryParameter with the same key replaces the earlier value, and HashMap fixes no
     * order for the emitted parameters.
     */
    private Map<String, Object> params = new HashMap<>();

    public HttpUrl() {
        this.sb = new StringBuilder();
    }

    public HttpUrl(String url) {
        this.sb = new StringBuilder(url);
    }

    public HttpUrl schema(String schema) {
        this.sb.append(schema);
        return this;
    }

    public HttpUrl host(String host) {
        this.sb.append(host);
        return this;
    }

    public HttpUrl port(int port) {
        this.sb.append(":").append(port);
        return this;
    }

    public HttpUrl segmentPath(String path) {
        this.sb.append(path);
        return this;
    }

    public URL build() throws MalformedURLException, UnsupportedEncodingException {
        Set<String> set = params.keySet();
        Iterator<String> it = set.iterator();
        int i = 0;
        while (it.hasNext()) {
            String key = it.next();
            Object value = params.get(key);
            // The first parameter gets '?' and each later one '&'; for example {a=1, b=x y} yields
            // ?a=1&b=x+y in map order, and a null value yields a=. Only values pass through
            // URLEncoder with UTF-8; keys are appended as given.
            if (i == 0) {
                sb.append("?");
            } else {
                sb.append("&");
            }
            sb.append(key).append("=").append(URLEncoder.encode(Objects.isNull(value)?"":value.toString(), CharsetUtils.UTF_8.name()));
            i++;
        }
        return new URL(sb.toString());
    }

    public void addQueryParameter(String key, Object args) {
        this.params.put(key, args);
    }

}
