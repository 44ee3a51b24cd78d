// Stand-in for the JANOS library's web server: WebHandlers by URL prefix, on the JDK's com.sun.net.httpserver.
package com.dallelor.janoslib.net.http.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;

public class WebHandlerServer {
    private final Map<String, WebHandler> _handlers = new LinkedHashMap<>();

    public void addWebHandler(String prefix, WebHandler handler) {
        _handlers.put(prefix, handler);
    }

    /** Listens on the port and returns; each request runs its handler, then the response is sent (200 unless sent already). */
    public void start(int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
            for (Map.Entry<String, WebHandler> entry : _handlers.entrySet()) {
                WebHandler handler = entry.getValue();
                server.createContext(entry.getKey(), exchange -> {
                    HttpContext context = new HttpContext(exchange);
                    handler.processRequest(context);
                    context.getResponse().sendResponse(200);
                    exchange.close();
                });
            }
            server.start();
        } catch (IOException ex) {
            throw new UncheckedIOException("web server cannot listen on port " + port, ex);
        }
    }
}
