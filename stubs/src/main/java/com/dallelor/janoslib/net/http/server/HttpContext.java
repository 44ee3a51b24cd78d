// Stand-in for the JANOS library's web request/response pair handed to a WebHandler.
package com.dallelor.janoslib.net.http.server;

import com.sun.net.httpserver.HttpExchange;

public class HttpContext {
    private final HttpRequest _request;
    private final HttpResponse _response;

    HttpContext(HttpExchange exchange) {
        _request = new HttpRequest(exchange);
        _response = new HttpResponse(exchange);
    }

    public HttpRequest getRequest() {
        return _request;
    }

    public HttpResponse getResponse() {
        return _response;
    }
}
