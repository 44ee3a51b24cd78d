// Stand-in for the JANOS library's web server request.
package com.dallelor.janoslib.net.http.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

public class HttpRequest {
    private final HttpExchange _exchange;

    HttpRequest(HttpExchange exchange) {
        _exchange = exchange;
    }

    /** The path and query as requested. */
    public String getRequestedURI() {
        return _exchange.getRequestURI().toString();
    }

    /** The path without the query. */
    public String getRequestedResource() {
        return _exchange.getRequestURI().getPath();
    }

    /** The query's parameters, decoded; a key without a value maps to "". */
    public Hashtable<String, String> getQueryParams() {
        Hashtable<String, String> params = new Hashtable<>();
        String query = _exchange.getRequestURI().getRawQuery();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    public void close() throws IOException {
        _exchange.close();
    }
}
