/*
 * Owns the task collection of one workspace file and the task log shared by the other task
 * classes. loadConfiguration first removes this workspace's tasks from its collection, then
 * builds, loads and puts one Task per JSON entry.
 */
package com.lanlarex.tasker.tasks;

import com.lanlarex.tasker.AssemblyInfo;
import com.lanlarex.tasker.workspaces.WorkspaceFile;
import com.dallelor.janoslib.logger.Logger;

import java.util.Json;

public class TaskConfiguration {
	public static final Logger LOG = Logger.getLogger(AssemblyInfo.getInstance().getName() + "_tasks.log");
	private final WorkspaceFile _workspaceConfigurationFile;
	private final TaskCollection _taskCollection;

	public TaskConfiguration(WorkspaceFile workspaceConfigurationFile) {
        _taskCollection = new TaskCollection();
		_workspaceConfigurationFile = workspaceConfigurationFile;
	}
	
	public WorkspaceFile getWorkspaceConfigurationFile() {
		return _workspaceConfigurationFile;
	}

	public TaskCollection getTaskCollection() {
		return _taskCollection;
	}

	public void loadConfiguration(Json[] taskListJsonArray)  {
		_taskCollection.removeTasksForWorkspace(_workspaceConfigurationFile.getName());

		// load reports errors instead of throwing, so a task that failed to load is still added,
		// and it stays disabled if Enabled was never read.
		for( Json taskJson : taskListJsonArray) {
			Task task = new Task(this, _workspaceConfigurationFile);
            task.load(taskJson);
            _taskCollection.put(task);
        }
    }
}
