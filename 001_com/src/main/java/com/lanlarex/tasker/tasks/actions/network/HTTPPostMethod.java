/*
 * Sends an HTTP POST whose URL and body both come from action parameters after task variable
 * substitution. It prints the response body and the elapsed time and keeps no result. The request
 * object is closed in finally, and failures are rethrown wrapped as 'Error executing HTTP Post'.
 */
package com.lanlarex.tasker.tasks.actions.network;

import com.lanlarex.tasker.TextReplacer;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskRuntime;
import com.lanlarex.tasker.tasks.actions.Action;
import com.dallelor.janoslib.net.http.HttpPostRequest;
import com.dallelor.janoslib.net.http.HttpResponse;
import com.dallelor.janoslib.net.http.HttpURL;

import java.util.Json;

public class HTTPPostMethod extends Action {

    public HTTPPostMethod(Task parentTask, Json json) {
        super(parentTask, json);
    }

    @Override
    public void execute(TaskRuntime taskRuntime) throws Throwable {
        boolean _debug_ = taskRuntime.Scope.isDebug();

        // Timing starts before substitution and URL parsing, so the printed milliseconds cover the
        // whole action, close included; they are printed only on success, because a failure throws
        // out before the print.
        long start = System.currentTimeMillis();

        HttpPostRequest httpPostRequest = null;
        try {
            String urlString = _paramsJson.getString("Url");
            urlString = TextReplacer.replace(urlString, taskRuntime.Scope);

            String data = _paramsJson.getString("Data");
            data = TextReplacer.replace(data, taskRuntime.Scope);

            HttpURL url = new HttpURL(urlString);


            httpPostRequest = new HttpPostRequest(url);
            httpPostRequest.setDebug(_debug_);
            // The body is encoded with the platform default charset.
            httpPostRequest.setData(data.getBytes());

            System.out.println("httpResponse: " + httpPostRequest.toString());

            HttpResponse httpResponse = httpPostRequest.sendRequest();
            httpResponse.processResponse();


            String response = httpResponse.getData();
            System.out.println("httpResponse: " + response);
        } catch (Exception e) {
            throw new Exception("Error executing HTTP Post").initCause(e);
        } finally {

            // Errors from close are ignored so they cannot mask an exception from the try.
            if (null != httpPostRequest) {
                try {
                    httpPostRequest.close();
                } catch (Exception e2) {
                    // do nothing
                }
            }
        }

        long elapsed = System.currentTimeMillis() - start;
        System.out.println("elapsed = " + elapsed);
    }
}
