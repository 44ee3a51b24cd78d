/*
 * Runs the task named by the name query parameter of an HTTP request and answers with one
 * HTML-escaped text line. The task runs on the request thread, unlike the message-driven handler,
 * so the reply is written only after execute returns.
 */
package com.lanlarex.tasker.web.webrequest;

import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskCollection;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.net.http.server.HttpContext;
import com.dallelor.janoslib.net.http.server.HttpResponse;
import com.dallelor.janoslib.net.http.server.WebHandler;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Hashtable;

@SuppressWarnings({"UtilityClassWithoutPrivateConstructor", "unused"})
public class TaskExecuteRequestHandler implements WebHandler {

    // Writer of the current response, replaced on every request.
    private PrintWriter _out;

    @Override
    public void processRequest(final HttpContext httpContext) {
        try {
            System.out.println(String.format("%d TaskExecuteRequestHandler request received", System.currentTimeMillis()));
            AppLog.info(String.format("Processing %s", httpContext.getRequest().getRequestedURI()));


            HttpResponse response = httpContext.getResponse();
            response.setContentType("text/html");
            _out = response.getWriter();


            try {
                Hashtable<String, String> queryParams = httpContext.getRequest().getQueryParams();
                String taskName = queryParams.get("name");

                if (null != taskName) {
                    Task task = TaskCollection.GLOBAL.getByTaskName(taskName);
                    if (null != task) {
                        task.execute("TaskExecuteRequestHandler");
                    }
                    // The reply says executing even when no task has that name, so it does not
                    // confirm that the task exists.
                    _out.println(String.format("executing %s", escapeHtml(taskName)));
                } else {
                    // A missing name parameter gets status 440, and no body text is written.
                    response.sendResponse(440);
                }
            } catch (Throwable ex) {
                // Throwable is caught, so errors thrown by the task are reported too. A null
                // exception message prints as error: null.
                _out.println("error: " + escapeHtml(ex.getMessage()));
                ex.printStackTrace();
            }

            System.out.println(String.format("%d TaskExecuteRequestHandler request done", System.currentTimeMillis()));

        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                httpContext.getRequest().close();
            } catch (IOException ex1) {
                ex1.printStackTrace();
            }
        }
    }

    // Replaces the five HTML-special characters with entities and returns null for null input; for
    // example, a<b&c becomes a&lt;b&amp;c. This keeps task names and error text from being read as
    // markup.
    private static String escapeHtml(String text) {
        if (null == text) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
