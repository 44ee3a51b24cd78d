// Stand-in for the JANOS library's HTTP GET request.
package com.dallelor.janoslib.net.http;

public class HttpGetRequest extends HttpRequest {
    public HttpGetRequest(HttpURL url) {
        super(url, "GET");
    }
}
