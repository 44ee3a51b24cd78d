// Stand-in for the JANOS library's HTTP client request (base of the GET and POST requests), on HttpURLConnection.
package com.dallelor.janoslib.net.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

public class HttpRequest {
    private final HttpURL _url;
    private final String _method;
    private HttpURLConnection _connection;
    protected byte[] _data;
    boolean _debug;

    protected HttpRequest(HttpURL url, String method) {
        _url = url;
        _method = method;
    }

    public String getRequestMethod() {
        return _method;
    }

    public void setDebug(boolean debug) {
        _debug = debug;
    }

    /** Sends the request line, headers and body (if any); the response is read by HttpResponse.processResponse(). */
    public HttpResponse sendRequest() throws IOException {
        if (_debug) System.out.println(_method + " " + _url);
        _connection = (HttpURLConnection) _url.url.openConnection();
        _connection.setRequestMethod(_method);
        if (_data != null) {
            _connection.setDoOutput(true);
            _connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = _connection.getOutputStream()) {
                out.write(_data);
            }
        }
        return new HttpResponse(_connection, _debug);
    }

    public void close() throws IOException {
        if (_connection != null) _connection.disconnect();
    }

    public String toString() {
        return _method + " " + _url;
    }
}
