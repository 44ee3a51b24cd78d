/*
 * Performs an HTTP GET to a URL taken from the action parameters after variable substitution. It
 * prints the request and the response body and does not store the response anywhere. The request
 * is closed in finally whether or not sending succeeded, and any failure, including an
 * unresolvable host, is rethrown wrapped as 'Error executing HTTP Get'.
 */
package com.lanlarex.tasker.tasks.actions.network;

import com.lanlarex.tasker.TextReplacer;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.dallelor.janoslib.net.http.HttpGetRequest;
import com.dallelor.janoslib.net.http.HttpResponse;
import com.dallelor.janoslib.net.http.HttpURL;

import java.net.UnknownHostException;
import java.util.Json;

public class HTTPGetMethod extends Action {

    public HTTPGetMethod(Task parentTask, Json json) {
        super(parentTask, json);
    }

    @Override
    public void execute(TaskRuntime taskRuntime) throws Throwable {
        boolean _debug_ = taskRuntime.Scope.isDebug();

        // Declared outside the try so finally can close it; it stays null if URL parsing fails,
        // which the null check covers.
        HttpGetRequest httpGetRequest = null;
        try {
            String urlString = _paramsJson.getString("Url");

            urlString = TextReplacer.replace(urlString, taskRuntime.Scope);


            HttpURL url = new HttpURL(urlString);

            httpGetRequest = new HttpGetRequest(url);
            httpGetRequest.setDebug(_debug_);

            System.out.println("httpRequest: " + httpGetRequest.toString());

            HttpResponse httpResponse = httpGetRequest.sendRequest();
            // processResponse runs before getData reads the body.
            httpResponse.processResponse();


            String response = httpResponse.getData();
            System.out.println("httpResponse: " + response);
        } catch (UnknownHostException e) {
            throw new Exception("Error executing HTTP Get").initCause(e);
        } catch (Exception e) {
            throw new Exception("Error executing HTTP Get").initCause(e);
        } finally {

            if (null != httpGetRequest) {
                try {
                    // Errors from close are ignored so they do not replace an exception already
                    // thrown from the try.
                    httpGetRequest.close();
                } catch (Exception e2) {
                    // do nothing
                }
            }
        }
    }
}
