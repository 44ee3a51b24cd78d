/*
 * Serves an HTTP request with the names of all tasks in the global collection, written as one
 * comma-separated line in the response body. Errors while building the list are written into the
 * body as text. Errors before the writer is ready close the request instead.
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

@SuppressWarnings("ALL")
public class GetLoadedTasksRequestHandler implements WebHandler {

    /**
     * Writer of the current response, reassigned on each request.
     */
    private PrintWriter _out;

    @Override
    public void processRequest(final HttpContext httpContext) {
        try {
            System.out.println(String.format("%d GetLoadedTasksRequestHandler request received", System.currentTimeMillis()));
            AppLog.info(String.format("Processing %s", httpContext.getRequest().getRequestedURI()));

            HttpResponse response = httpContext.getResponse();
            response.setContentType("text/html");
            _out = response.getWriter();

            try {

                Task[] tasks = TaskCollection.GLOBAL.getTasksArray();

                if (null != tasks) {

                    StringBuilder sb = new StringBuilder();
                    for (Task task : tasks) {
                        // A comma goes before every name but the first, so tasks A, B and C give
                        // A,B,C.
                        if( 0 < sb.length()) {
                            sb.append(",");
                        }
                        sb.append(task.Name);
                    }
                    _out.print(sb.toString());
                } else {
                    // A null task array gets status 440 instead of a name list.
                    response.sendResponse(440);
                }
            } catch (Exception ex) {
                // A failure while reading tasks is reported as a text line in the body, after any
                // text already printed.
                _out.println("error: " + ex.getMessage());
                ex.printStackTrace();
            }

            System.out.println(String.format("%d GetLoadedTasksRequestHandler request done", System.currentTimeMillis()));

        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                httpContext.getRequest().close();
            } catch (IOException ex1) {
                ex1.printStackTrace();
            }
        }
    }

}
