// Stand-in for the JANOS library's HTTP client response.
package com.dallelor.janoslib.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class HttpResponse {
    private final HttpURLConnection _connection;
    private final boolean _debug;
    private String _data;

    HttpResponse(HttpURLConnection connection, boolean debug) {
        _connection = connection;
        _debug = debug;
    }

    /** Reads the status and the body (the body of an error status too). */
    public void processResponse() throws IOException {
        int status = _connection.getResponseCode();
        InputStream in = status >= 400 ? _connection.getErrorStream() : _connection.getInputStream();
        _data = in == null ? "" : new String(in.readAllBytes());
        if (in != null) in.close();
        if (_debug) System.out.println("HTTP " + status + ": " + _data);
    }

    public String getData() {
        return _data;
    }
}
