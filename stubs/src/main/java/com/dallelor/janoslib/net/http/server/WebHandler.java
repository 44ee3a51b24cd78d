// Stand-in for the JANOS library's web handler interface (one per URL prefix of WebHandlerServer).
package com.dallelor.janoslib.net.http.server;

public interface WebHandler {
    void processRequest(HttpContext httpContext);
}
