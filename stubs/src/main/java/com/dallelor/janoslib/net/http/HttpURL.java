// Stand-in for the JANOS library's URL of an HTTP request (host, optional :port, path and query).
package com.dallelor.janoslib.net.http;

import java.net.MalformedURLException;
import java.net.URL;

public class HttpURL {
    final URL url;

    public HttpURL(String url) throws MalformedURLException {
        this.url = new URL(url);
    }
}
