// Stand-in for the JANOS library's web server response: the body is written to getWriter() and sent once.
package com.dallelor.janoslib.net.http.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

public class HttpResponse {
    private final HttpExchange _exchange;
    private final StringWriter _body = new StringWriter();
    private final PrintWriter _writer = new PrintWriter(_body);
    private boolean _sent;

    HttpResponse(HttpExchange exchange) {
        _exchange = exchange;
    }

    public void setContentType(String contentType) {
        _exchange.getResponseHeaders().set("Content-Type", contentType);
    }

    public PrintWriter getWriter() {
        return _writer;
    }

    /** Sends the status and what was written so far; later calls do nothing. */
    public void sendResponse(int status) throws IOException {
        if (_sent) return;
        _sent = true;
        _writer.flush();
        byte[] bytes = _body.toString().getBytes();
        _exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = _exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
