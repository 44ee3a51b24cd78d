/*
 * Serves a JSON report of all loaded workspaces. Each workspace gets its name, version, enabled
 * flag and formatted last-modified time. Enabled workspaces also get a tasks list and a devices
 * list. Each task has a name, an optional description and the device action objects it references.
 * Each device has a name, plus address and port for Ethernet devices.
 */
package com.lanlarex.tasker.web.webrequest;

import com.lanlarex.tasker.devices.DeviceCollection;
import com.lanlarex.tasker.devices.DeviceProfile;
import com.lanlarex.tasker.devices.EthernetDevice;
import com.lanlarex.tasker.tasks.Task;
import com.lanlarex.tasker.tasks.TaskCollection;
import com.lanlarex.tasker.workspaces.WorkspaceCollection;
import com.lanlarex.tasker.workspaces.WorkspaceFile;
import com.dallelor.janoslib.logger.AppLog;
import com.dallelor.janoslib.net.http.server.HttpContext;
import com.dallelor.janoslib.net.http.server.HttpResponse;
import com.dallelor.janoslib.net.http.server.WebHandler;
import com.dallelor.janoslib.text.QuickDateFormat;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Json;

@SuppressWarnings("ALL")
public class GetTaskDevicesRequestHandler implements WebHandler {

    /**
     * One formatter shared by all requests, used only for last-modified times.
     */
    private static final QuickDateFormat QUICK_DATE_FORMAT = QuickDateFormat.getDefault();

    /**
     * Writer of the current response, replaced on every request.
     */
    private PrintWriter _out;

    @Override
    public void processRequest(final HttpContext httpContext) {
        try {
            System.out.println(String.format("%d GetLoadedTasksRequestHandler request received", System.currentTimeMillis()));
            AppLog.info(String.format("Processing %s", httpContext.getRequest().getRequestedURI()));

            HttpResponse response = httpContext.getResponse();
            response.setContentType("application/json");
            _out = response.getWriter();

            try {

                Json json = new Json();

                //
                // show information in regards to workspaces
                //
                WorkspaceFile[] loadedWorkspaces = WorkspaceCollection.getWorkspacesArray();
                // The output array is sized from the snapshot, so entry i describes workspace i.
                Json[] workspacesJsonArray = new Json[loadedWorkspaces.length];
                for (int i = 0; i < loadedWorkspaces.length; i++) {
                    WorkspaceFile workspace = loadedWorkspaces[i];

                    workspacesJsonArray[i] = new Json();
                    workspacesJsonArray[i].put("name", workspace.getName());
                    workspacesJsonArray[i].put("version", workspace.getVersion());
                    // Clients must check enabled before reading tasks or devices, because disabled
                    // workspaces get neither key at all.
                    workspacesJsonArray[i].put("enabled", workspace.isEnabled());

                    // The file timestamp is sent as text from the shared formatter, not as a raw
                    // number.
                    workspacesJsonArray[i].put("lastModifiedTime", QUICK_DATE_FORMAT.format(workspace.getFile().lastModified()));

                    // if this workspace is enabled, then add the tasks and devices information referenced in that workspace
                    if (workspace.isEnabled()) {

                        // get the tasks for this workspace
                        TaskCollection taskCollection = workspace.getTasksCollection();

                        // get the available tasks referenced by this workspace
                        Task[] taskArray = taskCollection.getTasksArray();
                        Json[] tasksJsonArray = new Json[taskArray.length];

                        // show list of task names
                        for (int taskIndex = 0; taskIndex < taskArray.length; taskIndex++) {
                            Task task = taskArray[taskIndex];

                            tasksJsonArray[taskIndex] = new Json();
                            tasksJsonArray[taskIndex].put("name", task.Name);

                            // A task with no description leaves the key out rather than sending
                            // null.
                            if (null != task.Description) {
                                tasksJsonArray[taskIndex].put("description", task.Description);
                            }

                            // obtain a list of devices referenced within this task
                            ArrayList<Json> devicesActionJsonList = task.getDeviceActionJsonList();
                            // List entries are copied by reference into a fixed array, so the JSON
                            // embeds the task's own Json objects; a list of two gives a
                            // two-element array.
                            Json[] devicesActionJsonArray = new Json[devicesActionJsonList.size()];
                            for (int deviceIndex = 0; deviceIndex < devicesActionJsonList.size(); deviceIndex++) {
                                Json deviceActionJson = devicesActionJsonList.get(deviceIndex);

                                // add this devices information to the task's devices json list
                                devicesActionJsonArray[deviceIndex] = deviceActionJson;
                            }

                            // A task with no device actions still gets devicesReferenced, as an
                            // empty array.
                            tasksJsonArray[taskIndex].put("devicesReferenced", devicesActionJsonArray);
                        }

                        // add the tasks information for the workspace
                        workspacesJsonArray[i].put("tasks", tasksJsonArray);

                        // get the devices profiles for this workspace
                        DeviceCollection deviceCollection = workspace.getDevicesCollection();

                        // get the available devices referenced by this workspace
                        DeviceProfile[] deviceArray = deviceCollection.getDevicesArray();
                        // Devices are listed from the workspace's device collection, separately
                        // from the per-task lists above.
                        Json[] deviceJsonArray = new Json[deviceArray.length];

                        // show list of devices' information
                        for (int deviceIndex = 0; deviceIndex < deviceArray.length; deviceIndex++) {
                            DeviceProfile device = deviceArray[deviceIndex];

                            deviceJsonArray[deviceIndex] = new Json();
                            deviceJsonArray[deviceIndex].put("name", device.Name);

                            // Only Ethernet devices get ipAddress and port; other profiles carry
                            // only a name.
                            if ( device instanceof EthernetDevice ) {
                                deviceJsonArray[deviceIndex].put("ipAddress", ((EthernetDevice) device).getIpAddress());
                                deviceJsonArray[deviceIndex].put("port", ((EthernetDevice) device).getPort());
                            }
                        }

                        // add the devices information for the workspace
                        workspacesJsonArray[i].put("devices", deviceJsonArray);
                    }
                }

                // All workspaces sit under one workspaces key, so two workspaces give an object
                // whose workspaces array has two entries.
                json.put("workspaces", workspacesJsonArray);

                // The tree is printed only after it is fully built, so the body holds either the
                // complete JSON or an error line, never partial JSON.
                _out.print(json.toString());

            } catch (Exception ex) {
                // Clients see only the message line; the stack trace goes to standard error.
                _out.println("error: " + ex.getMessage());
                ex.printStackTrace();
            }

            System.out.println(String.format("%d GetLoadedTasksRequestHandler request done", System.currentTimeMillis()));

        } catch (Exception ex) {
            // A failure before the writer is obtained, such as in logging or getResponse, ends the
            // request by closing it. A failure during that close is only printed.
            ex.printStackTrace();
            try {
                httpContext.getRequest().close();
            } catch (IOException ex1) {
                ex1.printStackTrace();
            }
        }
    }

}
