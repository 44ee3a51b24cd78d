// Stand-in for the JANOS library's HTTP POST request (form-urlencoded body).
package com.dallelor.janoslib.net.http;

public class HttpPostRequest extends HttpRequest {
    public HttpPostRequest(HttpURL url) {
        super(url, "POST");
    }

    public void setData(byte[] data) {
        _data = data;
    }
}
