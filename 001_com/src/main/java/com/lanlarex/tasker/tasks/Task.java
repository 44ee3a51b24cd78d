/*
 * Loads one task from JSON and runs it. load reads Name, Enabled and the Action object and builds
 * the base action through ActionFactory; on any error it logs and posts an ErrorMessage rather
 * than throwing, so a broken task is still kept. execute runs only enabled tasks. It wraps the
 * caller's Scope or a fresh one in a TaskRuntime, registers that with RunningTaskCollection so
 * killTask can reach it, runs the base action, and posts status messages before and after.
 */
package com.lanlarex.tasker.tasks;

import com.lanlarex.tasker.tasks.actions.Action;
import com.lanlarex.tasker.tasks.actions.ActionFactory;
import com.lanlarex.tasker.web.messages.ErrorMessage;
import com.lanlarex.tasker.web.messages.StatusUpdateMessage;
import com.lanlarex.tasker.workspaces.WorkspaceFile;
import com.dallelor.xchange.MessagePumpEngine;

import java.util.ArrayList;
import java.util.Json;

public class Task {
    public String Name;
    /**
     * Workspace name and task name joined by "::", for example "Home::Lights".
     */
    public String FullName;
    public String Description;

    private final TaskConfiguration _taskConfiguration;
    private final WorkspaceFile _workspace;
    /**
     * Stays false until load reads Enabled, so a task whose load failed earlier never runs.
     */
    private boolean _enabled;
    private Action _baseAction;

    /**
     * Live list: the getter returns it directly, so callers can change it.
     */
    private ArrayList<Json> _deviceActionsJson = new ArrayList<Json>();


    public Task(TaskConfiguration taskConfiguration, WorkspaceFile workspace) {

        _taskConfiguration = taskConfiguration;
        _workspace = workspace;
    }

    public TaskConfiguration getTaskConfiguration() {
        return _taskConfiguration;
    }

    public Action getBaseAction() { return _baseAction; }
    
    public void load(Json taskJson) {
        try {
        	Name = taskJson.getString("Name");
            FullName = String.format("%s::%s", _taskConfiguration.getWorkspaceConfigurationFile().getName(), Name);
            
            TaskConfiguration.LOG.info(String.format("loading task \"%s\"", FullName));

            _enabled = taskJson.getBoolean("Enabled");

            if( !_enabled ) {
                TaskConfiguration.LOG.info(FullName + " is not enabled");
            }
            
            final Json baseActionJson = (Json)taskJson.get("Action");
            _baseAction = ActionFactory.getActionClass(this, baseActionJson);
        }
        catch(Throwable ex) {
            // Name may be null here if reading it was what failed.
            Throwable throwable = new Exception("unable to load " + Name).initCause(ex);

            TaskConfiguration.LOG.error(throwable);
            ErrorMessage message = new ErrorMessage(throwable);
            MessagePumpEngine.postMessage(message.build());
        }
    }

    public WorkspaceFile getWorkspace() {
        return _workspace;
    }

    public String getParentWorkspaceName() {
        return _workspace.getName();
    }

    public void setDescription(String description) {
        Description = description;
    }

    public void addDeviceActionJson(Json deviceActionJson) {
        _deviceActionsJson.add(deviceActionJson);
    }

    public ArrayList<Json> getDeviceActionJsonList() {
        return _deviceActionsJson;
    }

    /**
     * Called by TaskCollection when the task is removed; there is nothing to release here.
     */
    public void cleanup() {
    }
    
    /**
     * A null scope makes execute create a fresh Scope for this run.
     */
    public TaskResult execute(String callingObjectName) throws Throwable {
    	return execute(callingObjectName, null);
    }
    

    public TaskResult execute(String callingObjectName, Scope scope) throws Throwable {

        long startTime = System.currentTimeMillis();
        TaskResult result = TaskResult.SUCCESS;

        // A disabled task returns SUCCESS without running or posting anything.
        if( _enabled ) {
            StatusUpdateMessage message = new StatusUpdateMessage(String.format(callingObjectName + " is Executing %s", Name));
            MessagePumpEngine.postMessage(message.build());

            if( null == scope ) {
				scope = new Scope();
			}

            // The runtime records the calling thread, so killTask interrupts whichever thread is
            // inside this call.
            TaskRuntime taskRuntime = new TaskRuntime(this, scope);
            // These overwrite any task.caller and task.time already in a scope passed in by the
            // caller; the time is the start in epoch milliseconds.
            taskRuntime.Scope.setVariable("task.caller", callingObjectName);
            taskRuntime.Scope.setVariable("task.time", startTime);
            
            // Registered before the try so the finally block always pairs it with unregisterTask,
            // even when the base action is null.
            RunningTaskCollection.registerTask(taskRuntime);
            try {
            	
                if( null == _baseAction ) {
                    throw new RuntimeException( String.format("Base action is null for %s", FullName) );
                }
                
                TaskConfiguration.LOG.info( String.format("execute %s", FullName) );
                _baseAction.execute(taskRuntime);

                long elapsed = System.currentTimeMillis() - startTime;
                TaskConfiguration.LOG.info( String.format("%s executed in %.2f secs", FullName, (elapsed / 1000.0)) );
            }
            catch(Throwable ex) {
                // After killTask the exception is swallowed and CANCELLED is returned; any other
                // failure is rethrown, wrapped with the task and workspace names.
                if( !taskRuntime.Cancelled ) {
                    result = TaskResult.FAILED;
                    ex.printStackTrace();

                    throw new Exception(String.format("error executing task \"%s\" in workspace \"%s\"", Name, _taskConfiguration.getWorkspaceConfigurationFile().getName()), ex);
                }
                else {
                    result = TaskResult.CANCELLED;
                }
            }
            finally {
                RunningTaskCollection.unregisterTask(taskRuntime);
            }

            if( TaskResult.SUCCESS == result ) {
                message = new StatusUpdateMessage(String.format("%s finished", Name));
            }
            else if( TaskResult.FAILED == result ) {
                message = new StatusUpdateMessage(String.format("%s failed", Name));
            }
            else if( TaskResult.CANCELLED == result ) {
                message = new StatusUpdateMessage(String.format("%s was cancelled", Name));
            }

            MessagePumpEngine.postMessage(message.build());
        }

        return result;
    }

}
